/*
 * Runs the patient's main screen: bottom-tab navigation over a NavController, tab enabling driven
 * by pairing records, chat badges, the monitoring switch, update prompts and pairing from a
 * dynamic link. onCreate may redirect or open the update screen before anything is wired;
 * otherwise it builds the views, registers with the event bus and starts LiveData observers.
 * Pairing-record changes are the main driver, calling navigateTabs, setupBottomNavigationState and
 * the chat listen or disable paths. lastNavigatedId is shared by navigateTabs, the tab listener
 * and a destination-changed listener, and it blocks repeated navigation. onStart reads a dynamic
 * link off the main thread and pairs with it; event-bus subscribers update the switch, badges,
 * login redirect and update prompt, while pairing actions are forwarded to an ActorWithUI.
 */
package com.draratia.peaceofmind.patient.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.view.size
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.backend.BackendHelper
import com.draratia.peaceofmind.patient.coreservice.EventServiceStarted
import com.draratia.peaceofmind.patient.coreservice.ServiceSensors
import com.draratia.peaceofmind.patient.databinding.ActivityMainBinding
import com.draratia.peaceofmind.patient.fragment.AboutPatientDialog
import com.draratia.peaceofmind.patient.fragment.ActorWithUI
import com.draratia.peaceofmind.patient.fragment.IActorWithUI
import com.draratia.peaceofmind.patient.repositories.RepPairingInfo
import com.draratia.peaceofmind.patient.repositories.RepSubscriptionCollectionPatient
import com.draratia.peaceofmind.patient.repositories.SendBirdChatRepository
import com.draratia.peaceofmind.patient.statemachine.PMEvent
import com.draratia.peaceofmind.patient.statemachine.PMState
import com.draratia.peaceofmind.patient.statemachine.PMStateMachine
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.patient.util.PermissionHelper
import com.draratia.peaceofmind.patient.util.UpdateUtils
import com.draratia.peaceofmind.patient.util.makeSendEmailInfo
import com.draratia.peaceofmind.patient.viewModel.ViewModelMainActivity
import com.draratia.peaceofmind.sharedlibrary.communication.PairingBase
import com.draratia.peaceofmind.sharedlibrary.communication.PairingRequestFromCaregiver
import com.draratia.peaceofmind.sharedlibrary.communication.PairingResult
import com.draratia.peaceofmind.sharedlibrary.repository.RepPairingRequestInfo
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.PMRemoteConfig
import com.draratia.peaceofmind.sharedlibrary.utils.PMResult
import com.draratia.peaceofmind.sharedlibrary.utils.SharedViews
import com.draratia.peaceofmind.sharedlibrary.utils.isFinishingOrDestroyed
import com.draratia.peaceofmind.sharedlibrary.utils.makeToast
import com.draratia.peaceofmind.sharedlibrary.utils.onUiThread
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.sendbird.android.BaseChannel
import com.sendbird.android.BaseMessage
import com.sendbird.android.SendBird
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject
import org.koin.core.component.KoinComponent
import org.koin.java.KoinJavaComponent

/**
 * Implements IActorWithUI only by forwarding to an ActorWithUI built in onCreate, and uses
 * KoinComponent so the fields below can be filled with inject().
 */
class MainActivity : ActivityBase(), KoinComponent, IActorWithUI {

    /**
     * Assigned in onCreate only after the login redirect check has passed, so the layout is never
     * inflated on the redirect path.
     */
    lateinit var binding: ActivityMainBinding

    private val appLogger: AppLogger by inject()
    private val permissionHelper: PermissionHelper by inject()
    private val repPairingInfo: RepPairingInfo by inject()
    private val repPairingRequestInfo: RepPairingRequestInfo by inject()
    private val appPreferences: AppPreferences by inject()
    private val updateUtils: UpdateUtils by inject()
    private val repSubscriptionCollectionPatient: RepSubscriptionCollectionPatient by inject()
    private val backendHelper: BackendHelper by inject()
    private val stateMachine: PMStateMachine by inject()
    /**
     * Its mGroupChannel LiveData drives both displayChatTab, which waits for a channel, and
     * startListeningToChatNewMassages, which sets the chat icon and badges.
     */
    internal val sendBirdHelper: SendBirdChatRepository by inject()
    private val eventBus: EventBus by inject()

    /**
     * Created in onCreate right after the redirect check and before the layout binding, which
     * takes it as its viewmodel variable.
     */
    private lateinit var mViewModel: ViewModelMainActivity

    /**
     * Set by onAttachedToWindow and cleared by onDetachedFromWindow; the first-pairing popup is
     * anchored on navBar, so it is shown only while this is true.
     */
    private var attachedToWindow = false
    /**
     * Holds at most one popup: showFirstPairedPopup dismisses the old one before it builds a new
     * one, and the OK button and onDestroy dismiss it and set this to null.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * Set when the resumed-state block runs before the window is attached; onAttachedToWindow
     * clears it and shows the popup once.
     */
    private var showFirstPairingInfoPopupOnAttache = false
    /**
     * Set by eventRemoteConfigUpdated when an update shows up while the activity is not resumed;
     * onResume clears it and checks for an update again before opening the update screen.
     */
    private var mGoToUpdatesOnResume: Boolean = false

    /**
     * Previous pairing counts, used to detect when the number of (fully) paired caregivers
     * increases and to decide which tab to show
     */
    private var prevNumberOfFullyPairedCaregivers = -1
    /**
     * Both start at -1, so the first observer delivery always counts as an increase. For example,
     * a first list with 1 record, paired, gives 1 > -1 for both counts, so the dashboard, the
     * popup and the chat listener all run.
     */
    private var prevNumberOfAllPairedCaregivers = -1

    /**
     * Pops back to the dashboard but keeps it (inclusive false), so Back from any tab opened with
     * these options returns to the dashboard instead of stacking tabs.
     */
    private val navOptions: NavOptions = NavOptions.Builder()
        .setPopUpTo(R.id.navigation_dashboard, false).build()

    /**
     * Pops the dashboard as well (inclusive true), so the destination opened with these options
     * has no dashboard entry under it to go back to.
     */
    private val navOptionsNoBack: NavOptions = NavOptions.Builder()
        .setPopUpTo(R.id.navigation_dashboard, true).build()

    /**
     * Starts at the dashboard, so navigateTabs treats a dashboard request as a repeat until some
     * other destination has been recorded here.
     */
    private var lastNavigatedId: Int = R.id.navigation_dashboard

    /**
     * Lazy because the nav host fragment exists only after setContentView; the first use must come
     * after that in onCreate.
     */
    private val navController by lazy {
        findNavController(R.id.nav_host_fragment)
    }

    /**
     * Lazy for the same reason as navController: the view is part of activity_main and can be
     * found only after it is inflated.
     */
    private val navBar by lazy {
        findViewById<BottomNavigationView>(R.id.main_navigation)
    }

    /**
     * The Boolean result tells the NavigationBarView whether to show the item as selected, so
     * false leaves the highlight on the current tab.
     */
    private val mOnNavigationItemSelectedListener =
        NavigationBarView.OnItemSelectedListener { item ->
            appLogger.d(LOG_TAG, "Nav to $item requested from tabs")

            appLogger.d(
                LOG_TAG,
                "Nav: Before: From tabs ${navController.currentBackStackEntry?.destination?.label},Pervious; ${navController.previousBackStackEntry?.destination?.label}"
            )

            // If the user clicked on the already selected tab, we need to ignore it
            if (navController.currentDestination?.id == item.itemId) {
                appLogger.w(LOG_TAG, "Navigating to the already selected item ignored")
                // False keeps the current selection and skips navigation, so tapping the open tab
                // does not rebuild its fragment.
                return@OnItemSelectedListener false
            }

            // Chat goes through displayChatTab, which may wait for the SendBird channel and always
            // returns true, so the chat item is highlighted even while it waits; other tabs use
            // NavigationUI, whose result says whether navigation happened.
            val result: Boolean =
                if (item.itemId == R.id.navigation_chat) {
                    displayChatTab(null)
                } else {
                    NavigationUI.onNavDestinationSelected(item, navController)
                }

            appLogger.d(LOG_TAG, "Nav to $item result: $result")

            // The chat tab may still wait for its channel; navigateTabs records it once it navigates.
            if (result && item.itemId != R.id.navigation_chat) {
                appLogger.v(
                    LOG_TAG,
                    "Nav: Setting last navigated from mOnNavigationItemSelectedListener to id:${item.itemId}, name:${getNavDestinationName(item.itemId)}"
                )
                // The destination-changed listener also writes this field; setting it here as well
                // keeps the navigateTabs repeat check in step with tab taps.
                lastNavigatedId = item.itemId
            }

            appLogger.d(
                LOG_TAG,
                "Nav: After: From tabs ${navController.currentBackStackEntry?.destination?.label},Pervious; ${navController.previousBackStackEntry?.destination?.label}"
            )

            // Rebuilds the bar title with the item's string form as the tab label. This runs
            // whenever the tap was not a repeat, even if the navigation failed.
            setAppBarTitle(item.toString())

            result
        }

    /**
     * Order matters: the redirect and update checks return before any view setup, observer or
     * event-bus registration, and iActorWithUIImpl is set before the observers, which can start
     * pairing UI flows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        appLogger.d(LOG_TAG, "FSD: onCreate $this")
        super.onCreate(savedInstanceState)

        // Redirect to the correct activity when the user is not logged in
        if (switchToCorrectActivityIfNeeded()) {
            appLogger.i(LOG_TAG, "Starting main activity when not logged in")
            return
        }

        // Scoped to this activity through ViewModelProvider, so the same instance survives
        // configuration changes while the observers are added again on each onCreate.
        mViewModel = ViewModelProvider(this).get(ViewModelMainActivity::class.java)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_main)
        binding.apply {
            lifecycleOwner = this@MainActivity
            viewmodel = mViewModel
        }

        // Launch extras, for example from a chat push notification; observePairingRecords keeps
        // them so the first full pairing can open the chat tab with them.
        val bundle = intent.extras

        // Notify the user about any available update and stop onCreate there
        if (checkForUpdates()) {
            appLogger.i(LOG_TAG, "Switch to update dialog")
            return
        }

        // Needed by every IActorWithUI override at the end of the class; those forwards require
        // onCreate to have passed both early returns.
        iActorWithUIImpl = ActorWithUI(this)

        // setupView runs before the observers because the pairing observer navigates and changes
        // the tab menu right away when it gets a value.
        setupView()
        eventBus.register(this)
        observeSubscriptions()
        observePairingRecords(bundle)
        observePairingRequests()
        observeSwitchChanges()

        appLogger.d(LOG_TAG, "STARTSERVICE: MainActivity onCreate")

        // If we are paired, but the service is not started, start it now
        if (repPairingInfo.hasAnyCaregivers()) {
            // The start event is sent only when ServiceSensors reports it is not running, so a
            // paired patient who reopens the app does not trigger a second start.
            if (!ServiceSensors.isRunning.get())
                stateMachine.transition(PMEvent.OnStartMonitoring)
        }
    }

    /**
     * Turns switch taps into state-machine events: true sends OnStartMonitoring and false sends
     * OnStopMonitoring. If the LiveData already holds a value, it is delivered when the activity
     * becomes active, and the matching event is sent then.
     */
    private fun observeSwitchChanges() {
        mViewModel.userClickedSwitch.observe(this) { switchChanged ->
            appLogger.i(LOG_TAG, "SwitchState2:1 userClickedSwitch Observe changed to $switchChanged")
            if (switchChanged) {
                appLogger.i(
                    LOG_TAG,
                    "SwitchState2:1 checkChangedByUserAttrChanged: Starting the background service."
                )
                stateMachine.transition(PMEvent.OnStartMonitoring)
            } else {
                appLogger.i(
                    LOG_TAG,
                    "SwitchState2:1 checkChangedByUserAttrChanged: Stopping the background service."
                )
                stateMachine.transition(PMEvent.OnStopMonitoring)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        appLogger.d(LOG_TAG, "RESDEB: $this  onPause")
    }

    /**
     * Returns true only when updateUtils reports an update and the launching intent did not set
     * BUNDLE_KEY_NO_REGULAR_UPDATE_CHECK to true. In that case UpdateActivity is opened and
     * onCreate stops.
     */
    private fun checkForUpdates(): Boolean {
        // See if calling activity requested skipping this...
        val intent = intent
        if (null != intent) {
            val extras = intent.extras
            if (null != extras) {

                if (extras.getBoolean(BUNDLE_KEY_NO_REGULAR_UPDATE_CHECK, false)) {
                    appLogger.d(LOG_TAG, "Calling activity requested no update check")
                    return false
                }
            }
        }

        if (updateUtils.isThereAnUpdate()) {
            appLogger.i(LOG_TAG, "There is an update. Notify the user about it")
            UpdateActivity.showActivity(this@MainActivity, null)
            return true
        }

        return false
    }

    /**
     * Null emissions are skipped; each non-null level rebuilds the title with the default label,
     * because the tab label is not stored.
     */
    private fun observeSubscriptions() {
        repSubscriptionCollectionPatient.maxSubscriptionLevelLiveData.observe(this) {
            if (it != null) {
                setAppBarTitle()
            }
        }
    }

    /**
     * Fills main_support_action_bar_title with the user string for the highest subscription level
     * (or its default) and the tab label, then appends the complimentary suffix when the level is
     * forced.
     */
    private fun setAppBarTitle(tablabel: String = "Patient") {
        var title =
            getString(
                R.string.main_support_action_bar_title,
                repSubscriptionCollectionPatient.maxSubscriptionLevelOrDefault.getUserString(),
                tablabel
            )

        if (repSubscriptionCollectionPatient.isForcedSubscriptionLevel) {
            title += getString(R.string.main_support_action_bar_complimentary)
        }

        supportActionBar?.title = title
    }

    /**
     * Pops one entry at a time until none is left, so the navigate call that follows starts a new
     * stack with that destination as its only root.
     */
    private fun clearBackStack() {
        while (navController.currentBackStackEntry != null) {
            navController.popBackStack()
        }
    }


    /**
     * Navigates to the given tab, applying the pairing rules of each tab.
     *
     * @param extras: Arguments passed to the destination
     */
    internal fun navigateTabs(destId: Int, extras: Bundle? = null) {
        // getNavDestinationName runs here while the log text is built, so an id it does not list
        // throws IllegalArgumentException before any navigation.
        appLogger.d(LOG_TAG, "Nav: navigate requested to id:$destId, name:${getNavDestinationName(destId)}")

        appLogger.d(
            LOG_TAG,
            "Nav: Before: ${navController.currentBackStackEntry?.destination?.label},Pervious; ${navController.previousBackStackEntry?.destination?.label}"
        )

        // lastNavigatedId is the only guard against repeating a navigation. It is set after the
        // when block for every destId that reaches it, and follows every destination change.
        if (destId != lastNavigatedId) {
            // Each tab has its own back-stack rule; the chat branch is the only one that can
            // refuse and return early.
            when (destId) {
                R.id.navigation_caregivers ->
                    when {
                        // Without any caregiver, the tab backstack is not kept
                        repPairingInfo.hasAnyCaregivers() -> {
                            // With a caregiver, caregivers keeps the dashboard under it, so Back
                            // returns there.
                            navController.navigate(
                                destId,
                                extras,
                                navOptions
                            )

                            appLogger.d(
                                LOG_TAG,
                                "Nav: After caregivers1: ${navController.currentBackStackEntry?.destination?.label},Pervious; ${navController.previousBackStackEntry?.destination?.label}"
                            )
                        }
                        else -> {
                            // With no caregiver, the dashboard is popped too, so the no-pairing
                            // caregivers view is the only entry and Back cannot reach the
                            // dashboard.
                            navController.navigate(
                                destId,
                                extras,
                                navOptionsNoBack
                            )

                            appLogger.d(
                                LOG_TAG,
                                "Nav: After caregivers2: ${navController.currentBackStackEntry?.destination?.label},Pervious; ${navController.previousBackStackEntry?.destination?.label}"
                            )
                        }
                    }
                R.id.navigation_chat ->
                    when {
                        // Navigate to chat tab only when has at least one fully paired caregiver
                        repPairingInfo.hasAnyFullyPairedCaregiver() -> {
                            navController.navigate(
                                destId,
                                extras,
                                navOptions
                            )

                            appLogger.d(
                                LOG_TAG,
                                "Nav: After chat: ${navController.currentBackStackEntry?.destination?.label},Pervious; ${navController.previousBackStackEntry?.destination?.label}"
                            )
                        }
                        else -> {
                            // The early return below skips the lastNavigatedId update, so a later
                            // chat request is not taken as a repeat after this refusal.
                            appLogger.w(LOG_TAG, "Nav: cannot navigate to chat tab when there is no full pairing")

                            showNoFullyPairedUserAlert()
                            return
                        }
                    }
                R.id.navigation_dashboard -> {
                    // The dashboard is always rebuilt as the single root, so leaving any tab for
                    // it drops the whole earlier history.
                    clearBackStack()

                    navController.navigate(
                        destId,
                        extras
                    )

                    appLogger.d(
                        LOG_TAG,
                        "Nav: After dash: ${navController.currentBackStackEntry?.destination?.label},Pervious; ${navController.previousBackStackEntry?.destination?.label}"
                    )
                }
                else -> {
                    // The remaining tabs (daily summary and settings in getNavDestinationName) use
                    // navOptions, so Back from them returns to the dashboard.
                    navController.navigate(destId, extras, navOptions)

                    appLogger.d(
                        LOG_TAG,
                        "Nav: After others: ${navController.currentBackStackEntry?.destination?.label},Pervious; ${navController.previousBackStackEntry?.destination?.label}"
                    )

                }
            }

            appLogger.v(
                LOG_TAG,
                "Nav: Setting last navigated explicitly to id:$destId, name:${getNavDestinationName(destId)}"
            )
            lastNavigatedId = destId
        } else {
            // A repeat of any other tab does nothing beyond logging; only the caregivers case
            // below acts.
            appLogger.w(LOG_TAG, "Nav: Trying to navigate to $destId again, while already on that tab")

            appLogger.d(
                LOG_TAG,
                "Nav: Before pop: ${navController.currentBackStackEntry?.destination?.label},Pervious; ${navController.previousBackStackEntry?.destination?.label}"
            )

            // When the user removed the only caregiver, clear everything to recreate the fragment
            // showing the no pairing key view
            if (destId == R.id.navigation_caregivers && !repPairingInfo.hasAnyCaregivers()) {
                // Emptying the stack first and then navigating without options forces a new
                // caregivers fragment instead of reusing the one already showing.
                clearBackStack()
                navController.navigate(
                    R.id.navigation_caregivers,
                    extras
                )
            }

            appLogger.d(
                LOG_TAG,
                "Nav: After pop: ${navController.currentBackStackEntry?.destination?.label},Pervious; ${navController.previousBackStackEntry?.destination?.label}"
            )
        }
    }

    /**
     * Maps the five tab ids to names for log lines; any other id throws IllegalArgumentException,
     * which also stops the navigateTabs or tab-listener call that built the log.
     */
    private fun getNavDestinationName(destId: Int): String {
        return when (destId) {
            R.id.navigation_dashboard -> "Dashboard"
            R.id.navigation_caregivers -> "Caregivers"
            R.id.navigation_chat -> "Chat"
            R.id.navigation_setting -> "Settings"
            R.id.navigation_daily_summary -> "Daily Summary"
            else -> {
                throw IllegalArgumentException("Unknown navigation id $destId")
            }
        }
    }


    /**
     * Reacts to every change in the pairing-record list by comparing counts with the previous
     * delivery. It decides the tab, the enabled tabs and whether chat listening starts or stops.
     */
    private fun observePairingRecords(bundle: Bundle?) {
        // Notification extras, dropped once they were used to open the chat tab
        var notificationExtras = bundle
        appLogger.d(LOG_TAG, "STARTSERVICE: observePairingRecords called for $this")

        repPairingInfo.allPairingRecordLiveData.observe(this) {
            // A null list counts as 0 records; fully paired records are those whose isPaired() is
            // true, so the second count never exceeds the first.
            val newNumberOfAllPairedCaregivers = it?.size ?: 0
            val newNumberOfFullyPairedCaregiver = it?.count { it.isPaired() } ?: 0
            // The finally block stores the new counts even if navigation or UI code throws, so the
            // next delivery compares with this one.
            try {
                appLogger.d(
                    LOG_TAG,
                    "STARTSERVICE: Pairing records changed: total:$newNumberOfAllPairedCaregivers - prevTotal:$prevNumberOfAllPairedCaregivers, newFullyPaired:$newNumberOfFullyPairedCaregiver - prevFullyPaired:$prevNumberOfFullyPairedCaregivers"
                )

                // For example, going from 0 to 1 record gives true, and 2 to 2 gives false; on the
                // first delivery prev is -1, so any count, even 0, gives true.
                val totalPairedNumIncreased =
                    if (newNumberOfAllPairedCaregivers > prevNumberOfAllPairedCaregivers) {
                        true
                    } else {
                        false
                    }

                val fullyPairedNumIncreased =
                    if (newNumberOfFullyPairedCaregiver > prevNumberOfFullyPairedCaregivers) {
                        true
                    } else {
                        false
                    }

                // Update the switch visibility based on the data
                mViewModel.setSwitchVisibility()

                // Depending on the number of fully paired caregiver, we need to decide where to go.
                when {
                    newNumberOfAllPairedCaregivers > 0 -> {
                        // Only the move to exactly one record counts as a first pairing. For
                        // example, prev 0 and new 1 opens the dashboard and may show the popup,
                        // while 1 to 2 does neither.
                        if (newNumberOfAllPairedCaregivers == 1 && totalPairedNumIncreased) {
                            appLogger.d(
                                LOG_TAG,
                                "PAIR_CHANGE: total paired number increased to 1, switch to dashboard and show popup"
                            )
                            // notificationExtras are passed along, but while lastNavigatedId is
                            // still the dashboard, navigateTabs takes this as a repeat and only
                            // logs.
                            navigateTabs(R.id.navigation_dashboard, notificationExtras)

                            showFirstPairingInfoPopupIfNeeded(
                                prevNumberOfAllPairedCaregivers,
                                newNumberOfAllPairedCaregivers
                            )
                        }

                        // Only when the fully paired number was increased
                        if (newNumberOfFullyPairedCaregiver > 0 && fullyPairedNumIncreased) {
                            appLogger.d(
                                LOG_TAG,
                                "PAIR_CHANGE: fully paired number increased, switch to dashboard"
                            )

                            // We got here when the user clicked on a notification coming from the chat,
                            // so go to the chat tab and use the notification extras only once
                            if (notificationExtras?.getString("messageType") == "chatMessage") {
                                // displayChatTab may wait for the SendBird channel before it
                                // navigates; clearing the extras stops a later increase from
                                // opening chat again.
                                displayChatTab(notificationExtras)
                                notificationExtras = null
                            }

                            // Start looking for new massages even if there is no chat tab visual feedback
                            startListeningToChatNewMassages()
                        }

                        // Enable/disable chat tab based on the fully paired record
                        setupBottomNavigationState(true, newNumberOfFullyPairedCaregiver > 0)

                        // No fully paired caregiver left: leave the chat tab and disable chat
                        if (newNumberOfFullyPairedCaregiver == 0) {
                            appLogger.d(LOG_TAG, "PAIR_CHANGE: no fully paired, disable chat")

                            // Only if we are in chat, switch to dashboard tab
                            if (lastNavigatedId == R.id.navigation_chat) {
                                // The dashboard is opened only when chat is the recorded tab, so
                                // other tabs stay where they are when chat is disabled.
                                navigateTabs(R.id.navigation_dashboard)
                            }

                            // Clears the chat badge and handler and drops push registration even
                            // when the chat tab was never opened.
                            disableChat()
                        }
                    }
                    else -> {
                        appLogger.v(
                            LOG_TAG,
                            "PAIR_CHANGE: Patient is not paired - switch to pairing tab"
                        )

                        // Only the caregivers tab stays enabled, and we go to it
                        setupBottomNavigationState(false, false)
                        // Uses the original launch bundle, not notificationExtras, so extras
                        // already used for chat can still reach the caregivers tab.
                        navigateTabs(R.id.navigation_caregivers, bundle)

                        disableChat()
                    }
                }
            } finally {
                prevNumberOfFullyPairedCaregivers = newNumberOfFullyPairedCaregiver
                prevNumberOfAllPairedCaregivers = newNumberOfAllPairedCaregivers
            }
        }
    }

    /**
     * Stops the message handler and hides the badge at once, while push unregistering runs in a
     * coroutine tied to this activity.
     */
    private fun disableChat() {
        stopListeningToChatNewMessages()
        unregisterPushHandler()
    }

    /**
     * Opens the caregivers tab when a new pairing request arrives, so the patient sees it without
     * looking for it.
     */
    private fun observePairingRequests() {
        repPairingRequestInfo.pairingRequestLiveData.observe(this) {
            // Each emission is checked with hasANewRecord, so updates that bring no new request do
            // not move the user.
            if (repPairingRequestInfo.hasANewRecord()) {
                appLogger.d(
                    LOG_TAG,
                    "SUBOBS: Pairing record has a new request - ${repPairingRequestInfo.pairingRequestList.first()}, go to the caregivers tab"
                )

                // If the user had no pairing, remove the no pairings view
                if (!repPairingInfo.hasAnyCaregivers())
                    // With no caregivers, the current entry is the no-pairing caregivers view;
                    // popping it first lets navigateTabs show the caregivers tab again with the
                    // request.
                    navController.popBackStack()

                navigateTabs(R.id.navigation_caregivers)
            }
        }
    }

    /**
     * Adds a click listener to every bottom-menu item. A chat tap without a fully paired caregiver
     * shows an alert and returns true, reporting the click as handled; all other taps go to the
     * activity's onMenuItemSelected.
     */
    private fun setUpBottomNavigationListeners() {
        val bottomNavigationMenuView = navBar.menu
        val bottomNavigationMenuItemCount = bottomNavigationMenuView.size
        for (i in 0 until bottomNavigationMenuItemCount) {
            val item: MenuItem = bottomNavigationMenuView.getItem(i)
            item.setOnMenuItemClickListener { _ ->
                return@setOnMenuItemClickListener if (item.itemId == R.id.navigation_chat) {
                    when {
                        !repPairingInfo.hasAnyFullyPairedCaregiver() -> {
                            showNoFullyPairedUserAlert()

                            true
                        }
                        else -> super.onMenuItemSelected(i, item)
                    }
                } else {
                    super.onMenuItemSelected(i, item)
                }
            }
        }
    }

    /**
     * The chat tab is enabled only if there is a full pairing record
     *
     */
    private fun setupBottomNavigationState(hasPairing: Boolean, hasFullPairing: Boolean) {
        appLogger.v(
            LOG_TAG,
            "Nav: setupBottomNavigationState with hasPairing:$hasPairing, hasFullPairing:$hasFullPairing"
        )

        when {
            hasFullPairing -> {
                val bottomNavigationMenuView = navBar.menu
                val bottomNavigationMenuViewItemCount = bottomNavigationMenuView.size
                for (i in 0 until bottomNavigationMenuViewItemCount) {
                    val item: MenuItem = bottomNavigationMenuView.getItem(i)
                    item.isEnabled = true
                }
            }
            // Disable the chat when there is no fully paired user
            hasPairing -> {
                val bottomNavigationMenuView = navBar.menu
                val bottomNavigationMenuViewItemCount = bottomNavigationMenuView.size
                for (i in 0 until bottomNavigationMenuViewItemCount) {
                    val item: MenuItem = bottomNavigationMenuView.getItem(i)
                    item.isEnabled = item.itemId != R.id.navigation_chat
                }
            }
            else -> {
                // We need to only enable one tab as there is no pairing record
                val bottomNavigationMenuView = navBar.menu
                val bottomNavigationMenuViewItemCount = bottomNavigationMenuView.size
                for (i in 0 until bottomNavigationMenuViewItemCount) {
                    val item: MenuItem = bottomNavigationMenuView.getItem(i)
                    item.isEnabled = item.itemId == R.id.navigation_caregivers
                }
            }
        }
    }

    /**
     * Runs only while the showAfterPairingPopup preference is true; unticking it in the popup
     * turns it off for later pairings.
     */
    private fun showFirstPairingInfoPopupIfNeeded(
        prevNumberOfAllPairedCaregivers: Int,
        newTotalNum: Int
    ) {
        when {
            appPreferences.showAfterPairingPopup -> {
                val looper = Looper.myLooper()
                val isFinishingOrDestroyed = isFinishingOrDestroyed(this)
                appLogger.v(
                    LOG_TAG,
                    "RESDEB: $this  Calling launchWhenResumed on thread $looper isFinishing: $isFinishingOrDestroyed"
                )

                // launchWhenResumed waits until the activity is resumed, so a pairing that arrives
                // while the activity is in the background shows its popup only after the user
                // returns.
                lifecycleScope.launchWhenResumed {
                    if (attachedToWindow) {
                        appLogger.v(
                            LOG_TAG,
                            "RESDEB: calling showFirstPairedPopup from launchWhenResumed"
                        )
                        showFirstPairedPopup()
                    } else {
                        appLogger.v(
                            LOG_TAG,
                            "RESDEB: Not attached to window so not calling showFirstPairedPopup yet"
                        )

                        // Show the popup once the activity is attached to the window
                        showFirstPairingInfoPopupOnAttache = true
                    }
                }
            }
        }
    }

    /**
     * Records the attachment first so showFirstPairingInfoPopupIfNeeded shows the popup at once
     * from now on, then shows any popup that was waiting.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        appLogger.v(LOG_TAG, "RESDEB: $this is attached to window")
        attachedToWindow = true

        if (showFirstPairingInfoPopupOnAttache) {
            showFirstPairingInfoPopupOnAttache = false
            appLogger.v(LOG_TAG, "RESDEB: calling showFirstPairedPopup from onAttachedToWindow")
            showFirstPairedPopup()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        appLogger.v(LOG_TAG, "RESDEB: $this is detached window")
        // After detaching, new popup requests are deferred again until the next attach.
        attachedToWindow = false
    }

    /**
     * Builds a full-screen, focusable popup from new_pairing_popup. Its third paragraph depends on
     * whether a caregiver is fully paired, so a partial pairing gets the partial text.
     */
    private fun showFirstPairedPopup() {
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.new_pairing_popup, null)

        val thirdText = popupView.findViewById<TextView>(R.id.new_pairing_popup_text_body_3)

        if (repPairingInfo.hasAnyFullyPairedCaregiver()) {
            thirdText.text = getString(R.string.new_pairing_popup_text3_full)
        } else {
            thirdText.text = getString(R.string.new_pairing_popup_text3_partial)
        }

        // Only one popup is kept: any earlier one is dismissed before popupWindow points to the
        // new one.
        popupWindow?.dismiss()

        popupWindow = PopupWindow(
            popupView, // Custom view to show in popup window,
            /** width**/
            LinearLayout.LayoutParams.MATCH_PARENT,
            /** height**/
            LinearLayout.LayoutParams.MATCH_PARENT,
            true // Focusable
        )

        val buttonOk: Button = popupView.findViewById(R.id.new_pairing_popup_close_button)
        buttonOk.setOnClickListener {
            popupWindow?.dismiss()
            popupWindow = null
        }

        val checkBox = popupView.findViewById<CheckBox>(R.id.new_pairing_popup_do_not_show_check)
        // Ticking "do not show" stores false in showAfterPairingPopup, and unticking restores
        // true, so the preference is always the inverse of the box.
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            appPreferences.showAfterPairingPopup = !isChecked
        }

        // Anchored on navBar only for its window token and centered with no offset; the popup
        // fills the screen whatever the anchor's position.
        popupWindow?.showAtLocation(navBar, Gravity.CENTER, 0, 0)
    }


    /**
     * Hides the settings tab and sets up bar and tab navigation, then connects the three paths
     * (tap listener, click listeners and destination listener) that update lastNavigatedId and tab
     * state.
     */
    private fun setupView() {
        appLogger.d(LOG_TAG, "FSD: setup views form main Activity!!")
        // Hide the settings tab
        navBar.menu.findItem(R.id.navigation_setting).isVisible = false

        // Setup bottom navigation module
        setUpBottomNavigationListeners()

        // These five destinations are top level, so the action bar shows no Up arrow on any of
        // them.
        val appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.navigation_dashboard,
                R.id.navigation_daily_summary,
                R.id.navigation_caregivers,
                R.id.navigation_chat,
                R.id.navigation_setting
            )
        )

        setupActionBarWithNavController(navController, appBarConfiguration)
        // setupWithNavController installs its own item-selected listener, which the
        // setOnItemSelectedListener call below replaces, so this order routes taps through
        // mOnNavigationItemSelectedListener.
        navBar.setupWithNavController(navController)

        // Tab selections go through mOnNavigationItemSelectedListener
        navBar.setOnItemSelectedListener(mOnNavigationItemSelectedListener)

        // Keeps lastNavigatedId in step with back presses and any other destination change
        navController.addOnDestinationChangedListener { _, destination, _ ->
            lastNavigatedId = destination.id
        }

        appLogger.d(LOG_TAG, "calling setup views from instance = $this")
    }

    /**
     * This method is also called from the listener on the tabs.
     * If the SendBird library value is not set, it will go and observe
     * the value to be set, and will display the chat fragment.
     *
     * The bundle is passed as arguments to the chat fragment, e.g. when
     * the activity was opened from a chat push notification.
     *
     * @param bundle: always null in the listener callback
     */
    private fun displayChatTab(bundle: Bundle?): Boolean {
        // If the channel is ready, navigation is immediate. Otherwise a one-shot observer removes
        // itself on the first non-null channel and navigates in a coroutine; if several were
        // added, the first navigation sets lastNavigatedId to chat, so later ones count as
        // repeats.
        when {
            //if chat setup is proper, simply navigate to the discussion fragment
            sendBirdHelper.isChatSetupProperly() -> navigateTabs(R.id.navigation_chat, bundle)
            else -> {
                // Observe when the SendBird value gets set and display the chat fragment
                sendBirdHelper.mGroupChannel.observe(this@MainActivity, object : Observer<Any?> {
                    override fun onChanged(value: Any?) {
                        if (value != null) {
                            sendBirdHelper.mGroupChannel.removeObserver(this)
                            lifecycleScope.launch {
                                navigateTabs(R.id.navigation_chat, bundle)
                            }
                        } else {
                            appLogger.d(LOG_TAG, "SBDM: Group channel is not set when fragment created")
                        }
                    }
                })
            }
        }

        return true // This is used when redirecting from the navBar listener
    }


    /**
     * Runs on every start, so a link delivered with a new intent is seen on the next start;
     * reading the link runs on the IO dispatcher, and a failure or an empty id returns with no
     * action.
     */
    override fun onStart() {
        super.onStart()
        appLogger.d(LOG_TAG, "RESDEB: $this  onCreate")

        // Pair with the caregiver whose request document id came with a Firebase dynamic link
        lifecycleScope.launch {
            val docIdFromDynamicLink =
                withContext(Dispatchers.IO) { getDynamicLink().getOrNull() }

            if (docIdFromDynamicLink.isNullOrEmpty())
                return@launch
            // The link is used once, so a later onStart does not pair with it again.
            intent.data = null

            // NonCancellable lets the backend pairing finish even if lifecycleScope is cancelled
            // because the activity is destroyed during the call.
            withContext(Dispatchers.IO + NonCancellable) {
                doPairWithGivenDocumentID(docIdFromDynamicLink)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        appLogger.d(LOG_TAG, "RESDEB: $this  onStop")
    }

    /**
     * setIntent makes the new intent the one read by later code, including the dynamic-link lookup
     * in onStart.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        appLogger.d(LOG_TAG, "onNewIntent")
        // Its result is ignored here; the chat and Start handling below still run whatever it
        // returns.
        switchToCorrectActivityIfNeeded()

        // get the value of the 'messageType' key included in the notification data
        val value = intent?.extras?.getString("messageType", null)
        // get the value of the 'Action' key included in the intent
        val startAction = intent?.extras?.getString("Action") ?: ""

        if (null != value) {
            // Any messageType value opens chat with the notification extras; without a fully
            // paired caregiver, navigateTabs shows the alert instead.
            displayChatTab(intent?.extras)
        }

        appLogger.d(LOG_TAG, "new intent arrived with value = $value")

        // If this is started with Start, start monitoring
        if (startAction.equals("Start", ignoreCase = true)) {
            appLogger.i(LOG_TAG, "STARTSERVICE: EXTRA_VALUE_ACTION_START")
            stateMachine.transition(PMEvent.OnStartMonitoring)

            mViewModel.setSwitchVisibility()
        }
    }

    /**
     * Each resume checks login state, shows a deferred update, matches the switch to the service's
     * current state and warns if location is off.
     */
    override fun onResume() {
        super.onResume()
        appLogger.d(LOG_TAG, "RESDEB: $this  onResume")
        switchToCorrectActivityIfNeeded()

        // The flag is cleared before the recheck, so the deferred update screen is opened at most
        // once per remote-config event.
        if (mGoToUpdatesOnResume) {
            mGoToUpdatesOnResume = false
            if (updateUtils.isThereAnUpdate()) {
                appLogger.i(LOG_TAG, "REMCFGUPDATE: There is an update onResume. Notify the user about it")
                UpdateActivity.showActivity(this@MainActivity, null)
            }
        }

        val isRunning = ServiceSensors.isRunning.get()
        appLogger.d(
            LOG_TAG,
            "STARTSERVICE: calling updateSwitchPosition with isServiceRunning: $isRunning "
        )
        mViewModel.updateSwitchPosition(isRunning)

        // Make sure the location settings are enabled
        permissionHelper.checkIfLocationEnabled { isOn, statusText ->
            if (!isOn) {
                // Cannot be cancelled by Back or an outside tap; OK opens the system location
                // settings and the exit button only closes the dialog.
                val builder = AlertDialog.Builder(this)
                    .setMessage(statusText)
                    .setTitle(R.string.main_location_off_alert_title)
                    .setCancelable(false)
                builder.setPositiveButton(R.string.ok) { di, _ ->
                    di.dismiss()
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivity(intent)
                }.setNeutralButton(R.string.permission_rationale_exit) { di, _ ->
                    di.dismiss()
                }

                builder.create().show()
            }
        }

        appLogger.d(LOG_TAG, "onResume with service running ${ServiceSensors.isRunning.get()}")
    }

    /**
     * Undoes onCreate and chat setup: unregisters from the event bus, removes the SendBird handler
     * and dismisses any popup so it does not outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        appLogger.d(LOG_TAG, "FSD: onDestroy $this")
        eventBus.unregister(this)
        removeChatHandler()

        popupWindow?.dismiss()
        popupWindow = null
    }

    private fun removeChatHandler() {
        // Uses the same id as the handler added in startListeningToChatNewMassages, so this
        // removes exactly that handler.
        SendBird.removeChannelHandler(CHAT_BACKGROUND_HANDLER)
    }

    /**
     * Returns the document id retrieved from the link which was clicked
     * by the patient to start this activity.
     *
     * It returns a failure result when reading the link fails
     */
    internal suspend fun getDynamicLink(): PMResult<String?> {
        // await suspends on the Firebase Task; null data (no link) and a link without a documentid
        // query parameter both give a successful result holding null.
        try {
            val data =
                FirebaseDynamicLinks.getInstance().getDynamicLink(intent).await()

            appLogger.v(
                LOG_TAG,
                "Matrix: In getDynamicLink function - onSuccess,  pendingDynamicLinkData is: $data"
            )

            return if (null != data) {
                val docId = data.link?.getQueryParameter("documentid")
                appLogger.d(
                    LOG_TAG,
                    "Matrix: document id  $docId is received from the dynamic link"
                )

                PMResult(docId)
            } else {
                PMResult(null)
            }
        } catch (e: Exception) {
            appLogger.e(
                e,
                LOG_TAG,
                "Matrix: getDynamicLink:onFailure on intent $intent"
            )

            return PMResult.failure(e)
        }
    }


    /**
     * Maps each backend outcome to a user message: a failed call and FAILED or unknown results
     * show failed_to_pair, other known results show their own alert, and success shows a toast on
     * the main thread.
     */
    internal suspend fun doPairWithGivenDocumentID(docIDFromDynamicLink: String) {
        val result = backendHelper.makePairingUsingFromCaregiverRequestDocIdAndDeleteRequest(
            docIDFromDynamicLink
        )

        when {
            result.isFailure -> {
                appLogger.v(
                    LOG_TAG,
                    "Matrix: Could not pair with :  $docIDFromDynamicLink "
                )

                showFailureAlertAndContinue(R.string.failed_to_pair)
            }
            else -> {
                val paringResult = result.getOrNull()
                // A successful call that returns no result is only logged; the log treats this
                // case as the caregiver having deleted the invitation.
                if (paringResult == null) {
                    appLogger.v(
                        LOG_TAG,
                        "Matrix: Caregiver has deleted invitation for :  $docIDFromDynamicLink "
                    )
                } else {
                    when (paringResult) {
                        PairingResult.NO_PAIRING_RECORD -> {
                            appLogger.v(
                                LOG_TAG,
                                "Matrix: PairingResult.NO_PAIRING_RECORD - No pairing record for :  $docIDFromDynamicLink "
                            )
                            showFailureAlertAndContinue(R.string.no_pairing_request_found)
                        }
                        PairingResult.ALREADY_PAIRED_FULLY -> {
                            appLogger.v(
                                LOG_TAG,
                                "Matrix: PairingResult.ALREADY_PAIRED_FULLY - Already fully paired with :  $docIDFromDynamicLink "
                            )
                            showFailureAlertAndContinue((R.string.already_paired))
                        }
                        PairingResult.PAIRED_SUCCESSFULLY -> {
                            appLogger.v(
                                LOG_TAG,
                                "Matrix: PairingResult.PAIRED_SUCCESSFULLY - Paired successfully with :  $docIDFromDynamicLink "
                            )
                            // This runs on the IO dispatcher from onStart, so the toast is moved
                            // to Main; the alert helper switches threads by itself.
                            withContext(Dispatchers.Main) { this@MainActivity.makeToast(
                                R.string.paired_successfully_from_dynamic_link,
                                Toast.LENGTH_LONG
                            ) }
                        }
                        PairingResult.FAILED -> {
                            appLogger.v(
                                LOG_TAG,
                                "Matrix: PairingResult.RECORD_READ_FAILED - Could not pair with :  $docIDFromDynamicLink "
                            )

                            showFailureAlertAndContinue(R.string.failed_to_pair)
                        }
                        PairingResult.RECORD_DELETE_FAILED -> {
                            appLogger.v(
                                LOG_TAG,
                                "Matrix: PairingResult.RECORD_DELETE_FAILED - Record delete failed :  $docIDFromDynamicLink "
                            )
                            showFailureAlertAndContinue(R.string.record_delete_failed)
                        }
                        else -> {
                            appLogger.v(
                                LOG_TAG,
                                "Matrix: $paringResult - Could not pair with :  $docIDFromDynamicLink "
                            )

                            showFailureAlertAndContinue(R.string.failed_to_pair)
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts to the UI thread so callers on IO dispatchers can use it; nothing is shown once the
     * activity is finishing or destroyed, since a dialog needs a live activity.
     */
    private fun showFailureAlertAndContinue(@StringRes errorMessageRes: Int) {
        onUiThread {
            if (!isFinishingOrDestroyed(this@MainActivity)) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle(R.string.unable_to_pair)
                    .setMessage(errorMessageRes)
                    .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }

                    .show()
            }
        }
    }

    // Show icon on options menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = MenuInflater(this)
        inflater.inflate(R.menu.main_menu, menu)

        // setOptionalIconsVisible exists only on MenuBuilder, a restricted support class, so icons
        // are enabled only when the menu has that type.
        if (menu is MenuBuilder) {
            val m: MenuBuilder = menu
            //noinspection RestrictedApi
            m.setOptionalIconsVisible(true)
        }

        return super.onCreateOptionsMenu(menu)
    }


    /**
     * Every branch also falls through to super, whose result is returned, so handled items are
     * passed on as well.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_about -> {
                AboutPatientDialog
                    .newInstance()
                    .show(supportFragmentManager, LOG_TAG)
            }
            R.id.menu_support -> {
                // The support email info is built from a mutable copy of all pairing records and
                // the highest subscription level.
                val emailInfo = makeSendEmailInfo(
                    repPairingInfo.allPairingRecordList.toMutableList(),
                    repSubscriptionCollectionPatient.getMaxSubscriptionLevel()
                )
                SharedViews.openSupportDialog(this, emailInfo)
            }
            R.id.menu_sign_out -> {
                // Sign-out is only asked of the background service here; the move to another
                // activity comes through onEvent when the state machine reaches WaitingForLogin.
                ServiceSensors.stopBackgroundService(applicationContext, true)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(event: PMStateMachine.EventStateChange) {
        appLogger.v(LOG_TAG, "Transition: event:${event.event} from:${event.from} to:${event.to}")
        if (event.to == PMState.WaitingForLogin) {
            // The user logged out, go to the correct activity
            switchToCorrectActivityIfNeeded()
        }
    }

    /**
     * The count of new chat massages will be set as badges on the chat tab
     *
     */
    internal fun addBadgesToChatTab() {
        appLogger.d(LOG_TAG, "Start listening to new chat messages!!!")
        var unreadMassageCount = sendBirdHelper.mGroupChannel.value?.unreadMessageCount
        if (null != unreadMassageCount && unreadMassageCount > 0) {
            val chatBadge = navBar.getOrCreateBadge(R.id.navigation_chat)
            with(chatBadge) {
                backgroundColor = this@MainActivity.getColor(R.color.appLogoColor)
                badgeTextColor = this@MainActivity.getColor(R.color.white)
                maxCharacterCount = 3
                number = unreadMassageCount
                isVisible = true
            }
        }
    }

    /**
     * Each non-null channel sets the chat icon and badges and adds a handler that updates badges
     * only for messages on that channel's URL; a null channel shows the waiting icon and hides the
     * badge. Tab enabling is recomputed either way.
     */
    private fun startListeningToChatNewMassages() {
        sendBirdHelper.mGroupChannel.observe(this@MainActivity) { groupChannel ->
            // Add badges once the group channel is set
            if (groupChannel != null) {
                addBadgesToChatTab()
                navBar.menu.findItem(R.id.navigation_chat)
                    .setIcon(R.drawable.ic_chat_24)

                // subscribe only when the group channel has been set
                lifecycleScope.launch {
                    // Registered under CHAT_BACKGROUND_HANDLER, the id removed by
                    // stopListeningToChatNewMessages and onDestroy.
                    SendBird.addChannelHandler(
                        CHAT_BACKGROUND_HANDLER,
                        object : SendBird.ChannelHandler() {
                            override fun onMessageReceived(baseChannel: BaseChannel, baseMessage: BaseMessage) {
                                if (baseChannel.url == groupChannel.url) {
                                    addBadgesToChatTab()
                                }
                            }
                        }
                    )
                }
            } else {
                navBar.menu.findItem(R.id.navigation_chat)
                    .setIcon(R.drawable.ic_baseline_hourglass_bottom)
                clearChatTabBadges()
            }

            // Update the enabled state of the tabs
            setupBottomNavigationState(
                repPairingInfo.hasAnyCaregivers(),
                repPairingInfo.hasAnyFullyPairedCaregiver()
            )
        }
    }

    /**
     * Called when the chat gets disabled
     *
     */
    private fun stopListeningToChatNewMessages() {
        SendBird.removeChannelHandler(CHAT_BACKGROUND_HANDLER)
        clearChatTabBadges()
    }

    private fun clearChatTabBadges() {
        // getOrCreateBadge creates the badge if it does not exist, so hiding works before any
        // badge was ever shown.
        val chatBadge = navBar.getOrCreateBadge(R.id.navigation_chat)
        chatBadge.isVisible = false
    }

    /**
     * Shared by the chat tab click listener and navigateTabs, so both refusal paths show the same
     * message.
     */
    private fun showNoFullyPairedUserAlert() {
        AlertDialog.Builder(this)
            .setTitle(R.string.need_fully_paired_user_title)
            .setMessage(R.string.need_fully_paired_user_message)
            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    private fun showNeedPairingWarningAlert() {
        AlertDialog.Builder(this)
            .setMessage(R.string.need_pairing_to_continue)
            .setTitle(R.string.need_pairing_to_continue_title)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { di, _ ->
                di.dismiss()
            }.show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStartServiceEvent(event: EventServiceStarted) {
        appLogger.d(LOG_TAG, "Service started ${event.started} update the toggle state")
        appLogger.d(
            LOG_TAG, "STARTSERVICE: calling updateSwitchPosition with ${event.started} from " +
                    "EventServiceStarted"
        )
        mViewModel.updateSwitchPosition(event.started)
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun eventNewChatMessageArrived(event: EventNewChatMessageArrived) {
        addBadgesToChatTab()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun eventChatMessagesMarkAsRead(event: EventChatMessageMarkAsRead) {
        clearChatTabBadges()
    }

    /**
     * Stops SendBird push notifications when the chat gets disabled.
     *
     */
    private fun unregisterPushHandler() {
        // Runs in lifecycleScope, so the unregister call is cancelled if the activity is destroyed
        // before it completes.
        lifecycleScope.launch {
            sendBirdHelper.unregisterPushHandlerIfNeeded()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun eventRemoteConfigUpdated(event: PMRemoteConfig.EVRemoteConfigRefreshed) {
        if (updateUtils.isThereAnUpdate()) {
            when {
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) -> {
                    appLogger.i(
                        LOG_TAG,
                        "REMCFGUPDATE: There is an remote config update. Notify the user about it as the main activity is in resumed state"
                    )
                    mGoToUpdatesOnResume = false

                    UpdateActivity.showActivity(this@MainActivity, null)
                }
                else -> {
                    appLogger.i(
                        LOG_TAG,
                        "REMCFGUPDATE: There is an remote config update, but we are not in resumed state, but in ${lifecycle.currentState}. Notify the user about it when the main activity is in resumed state"
                    )

                    mGoToUpdatesOnResume = true
                }
            }
        }
    }

    /**************************************************************************************************
     *
     * UI Helper functions
     *
     **************************************************************************************************/

    private lateinit var iActorWithUIImpl: IActorWithUI

    /**
     * Each override below only forwards to iActorWithUIImpl, so they work only after onCreate has
     * assigned it.
     */
    override suspend fun makePartialPairingRecordAndEmail(caregiverEmail: String): Boolean {
        return iActorWithUIImpl.makePartialPairingRecordAndEmail(caregiverEmail)
    }

    override suspend fun performUnpair(pairingRecord: PairingBase.PairingRecord) {
        iActorWithUIImpl.performUnpair(pairingRecord)
    }

    override suspend fun makePairingRecordFromRequestAndDelete(
        pairingRequestFromCaregiver: PairingRequestFromCaregiver
    ) {
        iActorWithUIImpl.makePairingRecordFromRequestAndDelete(pairingRequestFromCaregiver)
    }

    override suspend fun deletePairingRequestRecord(pairingRequest: PairingRequestFromCaregiver) {
        iActorWithUIImpl.deletePairingRequestRecord(pairingRequest)
    }

    override suspend fun offerToSwitchToOtherDeviceIfNeeded(): Boolean {
        return iActorWithUIImpl.offerToSwitchToOtherDeviceIfNeeded()
    }

    /**
     * Data-free marker events: posting this adds badges and posting EventChatMessageMarkAsRead
     * hides them, through the subscribers above.
     */
    class EventNewChatMessageArrived
    class EventChatMessageMarkAsRead

    /**
     * Companion is a KoinComponent so static helpers can log; appLoggerLazy uses
     * KoinJavaComponent.inject because the Android inject extension needs an instance.
     */
    companion object : KoinComponent {
        /**
         * The single SendBird channel-handler id this activity adds and removes, so only one
         * background chat handler is registered under it.
         */
        const val CHAT_BACKGROUND_HANDLER = "GROUP_CHANNEL_HANDLER_PATIENT"
        /**
         * Intent extra read by checkForUpdates; a true value skips the update check on that
         * launch.
         */
        const val BUNDLE_KEY_NO_REGULAR_UPDATE_CHECK = "noRegularUpdateCheck"

        private val appLoggerLazy: Lazy<AppLogger> =
            KoinJavaComponent.inject(AppLogger::class.java)

        // Bundle key holding the message type of a push notification
        const val BUNDLE_KEY_MESSAGE_TYPE = "messageType"

        /**
         * Targets LoginActivity, not this class, with the channel URL stored under
         * PUSH_REDIRECT_CHANNEL for the login flow to read.
         */
        fun newRedirectToChannelIntent(context: Context, channelUrl: String): Intent {
            return Intent(context, LoginActivity::class.java)
                .apply {
                    putExtra("PUSH_REDIRECT_CHANNEL", channelUrl)
                }
        }

        /**
         * Returns without action if the caller is finishing or destroyed. Otherwise it opens
         * MainActivity with the caller's extras and link data, then finishes the caller.
         */
        fun showMainActivity(fromActivity: Activity, bundle: Bundle?) {
            if (isFinishingOrDestroyed(fromActivity)) {
                appLoggerLazy.value.i(
                    LOG_TAG,
                    "MainActivity showActivity called from ${fromActivity.localClassName} isFinishingOrDestroyed:true, bailing out"
                )
                return
            }

            val intent = Intent(fromActivity, MainActivity::class.java).apply {
                // If there is a bundle, pass it to the new intent
                if (null != bundle) putExtras(bundle)
                // The link data (a dynamic link) is handed on with the extras.
                data = fromActivity.intent.data

                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task, clearing
                // activities above it and delivering this intent through onNewIntent instead of
                // creating a new instance.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }

            // Start main activity and finish the calling activity
            fromActivity.startActivity(intent)
            fromActivity.finish()
        }
    }
}
