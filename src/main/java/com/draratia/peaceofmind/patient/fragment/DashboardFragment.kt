/*
 * Shows the patient's dashboard: the signed-in name, a battery-optimization prompt, the Bluetooth
 * widgets and a hint to install the caregiver app. onCreateView inflates the layout. onViewCreated
 * then wraps the root in a ViewHolder and ties repository LiveData observers to the view's
 * lifecycle, so each emission updates which matching widgets are visible. Koin supplies every
 * dependency lazily through inject(). The ViewHolder must exist before setupView runs, because
 * every handler reads it.
 */
package com.draratia.peaceofmind.patient.fragment

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.databinding.FragmentDashboardBinding
import com.draratia.peaceofmind.patient.repositories.RepPairingInfo
import com.draratia.peaceofmind.patient.repositories.RepositorySystemStatus
import com.draratia.peaceofmind.sharedlibrary.communication.AppCommunicationHelper
import com.draratia.peaceofmind.sharedlibrary.repository.RepUserInfo
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.openOptimizationSettings

import org.koin.android.ext.android.inject

class DashboardFragment : Fragment() {

    private lateinit var dashboardBinding: FragmentDashboardBinding
    private val appLogger: AppLogger by inject()
    private val repUserInfo: RepUserInfo by inject()
    private val repSystemStatus: RepositorySystemStatus by inject()
    private val repPairingInfo: RepPairingInfo by inject()
    private val appCommunicationHelper: AppCommunicationHelper by inject()

    private lateinit var mViewHolder: ViewHolder

    /**
     * Looks up each widget by id once in the inflated root, and later updates reuse these
     * references. If an id is missing from the layout, assigning the null result to these non-null
     * types throws here, when the holder is built.
     */
    class ViewHolder(view: View) {
        internal val mTextUserName: TextView = view.findViewById(R.id.main_signin_name)
        internal val mTextLogoSignedIn: TextView = view.findViewById(R.id.main_signin_label)
        internal val mBleButton: Button = view.findViewById(R.id.button_ble_enable)
        internal val mBleText: TextView = view.findViewById(R.id.ble_enable_text)
        internal val mOptimizationText : TextView = view.findViewById(R.id.optimization_disable_text)
        internal val mOptimizationButton : Button = view.findViewById(R.id.optimization_disable_button)
        internal val mEncourageCaregiverText : TextView = view.findViewById(R.id.dashboard_text_encourage_install)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        dashboardBinding = FragmentDashboardBinding.inflate(inflater, container, false)
        val view = dashboardBinding.root
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appLogger.d(LOG_TAG, "FSD: fragmentDashboard on create called $this")

    }

    override fun onDestroy() {
        super.onDestroy()
        appLogger.d(LOG_TAG, "FSD: fragmentDashboard onDestroy called $this")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        appLogger.d(LOG_TAG, "FSD: fragmentDashboard onDestroyView called $this")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be assigned before setupView, whose listeners and observers all read mViewHolder.
        mViewHolder = ViewHolder(view)
        setupView()

        appLogger.i(LOG_TAG, "STARTSERVICE: observe in onViewCreated")
    }

    private fun setupView() {

        // requireActivity throws if the fragment is detached when the button is clicked.
        mViewHolder.mOptimizationButton.setOnClickListener {
            requireActivity().openOptimizationSettings()
        }

        // setup observer
        repSystemStatus.bluetoothIsOn.observe(viewLifecycleOwner) {
            setBluetoothRelatedUIState()
        }

        // Observers use viewLifecycleOwner, so they stop when the view is destroyed and are added
        // again with the next view.
        repSystemStatus.batteryOptimizationDisabled.observe(viewLifecycleOwner) {
            setupOptimizationRelatedUi(it)
        }

        repPairingInfo.allPairingRecordLiveData.observe(viewLifecycleOwner){ pairingRecords ->
            if(pairingRecords?.isNotEmpty() == true) {
                // Only a non-empty list changes the hint, and null or empty leaves its visibility
                // as it was. For example, with two records where neither is paired, none returns
                // true and the hint shows. If one record is paired, the hint is hidden.
                showEncourageCaregiverAppInstall(pairingRecords.none { it.isPaired() })
            }
        }

        // setup User related UI
        setUserDataUI()
    }


    private fun  showEncourageCaregiverAppInstall(show : Boolean) {
        mViewHolder.mEncourageCaregiverText.visibility = if(show) View.VISIBLE else View.GONE
    }

    private fun setUserDataUI() {
        mViewHolder.mTextLogoSignedIn.text = getString(R.string.main_signed_in)
        // Falls back to the email when displayName is null.
        mViewHolder.mTextUserName.text = repUserInfo.displayName ?: repUserInfo.email
    }

    /**
     * Hides the prompt when optimization is already disabled or when the device maker is in the
     * excluded list, and shows it otherwise. For example, with optimization still on and a maker
     * not in the list, both views become visible.
     */
    private fun setupOptimizationRelatedUi(optimizationDisabled : Boolean) {
        if(optimizationDisabled) {
            appLogger.i(LOG_TAG, "BATT:OPT: Showing optimization related UI")
            mViewHolder.mOptimizationText.visibility = View.GONE
            mViewHolder.mOptimizationButton.visibility = View.GONE
        } else {
            // Matches Build.MANUFACTURER against the list from appCommunicationHelper, so listed
            // makers never see the prompt.
            if(appCommunicationHelper.getBatteryOptimizationExcludedList().contains(Build.MANUFACTURER)) {
                mViewHolder.mOptimizationText.visibility = View.GONE
                mViewHolder.mOptimizationButton.visibility = View.GONE
            } else {
                appLogger.i(LOG_TAG, "BATT:OPT: Hiding optimization related UI")
                mViewHolder.mOptimizationText.visibility = View.VISIBLE
                mViewHolder.mOptimizationButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Takes no argument, so every bluetoothIsOn emission gives the same result: both Bluetooth
     * widgets are hidden.
     */
    private fun setBluetoothRelatedUIState() {
        // hide Bluetooth related UI
        mViewHolder.mBleButton.visibility = View.GONE
        mViewHolder.mBleText.visibility = View.GONE
    }


    private fun goToBluetoothSettings() {
        val intent = Intent()
        intent.action= "android.bluetooth.adapter.action.REQUEST_ENABLE"
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }
}
