/*
 * Holds the main screen's switch state as LiveData: its position, whether it accepts touches,
 * whether the user toggled it, and its visibility. switchClicked flips the position, records the
 * user's choice and disables the switch, handing AppTimer a callback that re-enables it.
 * updateSwitchPosition lets other code set the position. setSwitchVisibility shows the switch only
 * when the pairing repository reports caregivers.
 */
package com.draratia.peaceofmind.patient.viewModel

import android.app.Application
import android.view.View
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.draratia.peaceofmind.patient.coreservice.ServiceSensors
import com.draratia.peaceofmind.patient.repositories.RepPairingInfo
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.AppTimer
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ViewModelMainActivity(application: Application) : AndroidViewModel(application), KoinComponent {

    val appLogger by inject<AppLogger>()
    private val repPairingInfo: RepPairingInfo by inject()

    private val app: Application = application
    val switchEnabled: MutableLiveData<Boolean> = MutableLiveData(true)

    // The switch position for immediate UI feedback
    val checked: MutableLiveData<Boolean> = MutableLiveData(false)

    // Completely different thing, indicates that the switch has been clicked by the user
    val userClickedSwitch: MutableLiveData<Boolean> = MutableLiveData()
    // Switch visibility; hidden if there are no caregivers
    val hasAnyCaregivers: MutableLiveData<Int> = MutableLiveData()

    fun updateSwitchPosition(started:Boolean) {
        appLogger.d(LOG_TAG, "SwitchState2:1 updateSwitchPosition called from user code with $started")
        checked.postValue(started)
    }

    fun switchClicked(@Suppress("UNUSED_PARAMETER")view:View) {
        val serviceIsRunning = ServiceSensors.isRunning.get()
        appLogger.d(
            LOG_TAG,
            "STARTSERVICE: calling updateSwitchPosition with isServiceRunning: $serviceIsRunning "
        )

        switchEnabled.value = false // disable the switch temporarily

        appLogger.d(
            LOG_TAG,
            "SwitchState2:1 Switch touched while checked it ${checked.value}"
        )
        // checked starts as false, so !! fails only if null is later stored in it. The flip is
        // based on the current position, not on ServiceSensors.isRunning, which is only logged.
        val newChecked = !checked.value!!
        checked.postValue(newChecked)
        // userClickedSwitch is set synchronously, so observers see the click at once, while
        // checked is posted and updates later on the main thread.
        userClickedSwitch.value = newChecked

        AppTimer(200, false) { switchEnabled.postValue(true) }
    }

    fun setSwitchVisibility() {
        if (repPairingInfo.hasAnyCaregivers()) {
            appLogger.i(LOG_TAG, "Switch should be visible")
            hasAnyCaregivers.postValue(View.VISIBLE)
        } else {
            appLogger.i(LOG_TAG, "Switch should NOT be visible")
            hasAnyCaregivers.postValue(View.GONE)
        }

    }


}
