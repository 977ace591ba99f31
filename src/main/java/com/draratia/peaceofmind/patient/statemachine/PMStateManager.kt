/*
 * Runs the side effects of patient app state transitions: each public method is an entry or exit
 * callback that the state machine invokes with the source state, the target state and a flag. The
 * callbacks start or stop backend watchers in the repositories, the background sensor service,
 * message listening in BackendHelper and the SendBird chat connection. Entering the logged-in
 * state attaches a permanent observer to the pairing records, and that observer sends events back
 * into the same state machine. Logging out removes this observer and tears the watchers down
 * again.
 */
package com.draratia.peaceofmind.patient.statemachine

import android.content.Context

import androidx.lifecycle.Observer

import com.draratia.peaceofmind.patient.backend.BackendHelper
import com.draratia.peaceofmind.patient.coreservice.ServiceSensors
import com.draratia.peaceofmind.patient.repositories.RepCaregiverDeviceInfo
import com.draratia.peaceofmind.patient.repositories.RepPairingInfo
import com.draratia.peaceofmind.patient.repositories.RepSubscriptionCollectionPatient
import com.draratia.peaceofmind.patient.repositories.SendBirdChatRepository
import com.draratia.peaceofmind.sharedlibrary.communication.PairingBase
import com.draratia.peaceofmind.sharedlibrary.login.FirebaseUIManager
import com.draratia.peaceofmind.sharedlibrary.repository.RepPairingRequestInfo
import com.draratia.peaceofmind.sharedlibrary.repository.RepUserInfo
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.reportExceptionWithText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.ktx.Firebase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Contains all the side-effects.
 */
class PMStateManager(
	 private val context: Context,
	 private val appLogger: AppLogger,
	 private val backendHelper: BackendHelper,
	 private val repUserInfo: RepUserInfo,
	 private val repPairingInfo: RepPairingInfo,
	 private val repPairingRequestInfo: RepPairingRequestInfo,
	 private val repSubscriptionCollectionPatient: RepSubscriptionCollectionPatient,
	 private val repCaregiverDeviceInfo: RepCaregiverDeviceInfo,
	 private val sendBirdHelper: SendBirdChatRepository,
	 private val firebaseUIManager: FirebaseUIManager,
) : KoinComponent{
	/**
	 * Koin's inject() resolves lazily, so the state machine is looked up only on first access,
	 * which happens inside the pairing observer.
	 */
	private val stateMachine: PMStateMachine by inject()

	private fun logState(prefix: String, fromState: PMState, toState: PMState, enter: Boolean) {
		val str = if(enter) {
			"Enter"
		} else {
			"Exit"
		}
		appLogger.d(LOG_TAG, "PMStateFun: $prefix on ($fromState->$toState):$str)")
	}

	/**
	 * Logout teardown that resets the chat session, the logged-in user and the pairing data, and
	 * stops every backend watcher.
	 */
	fun setInitialNotLoggedInState(fromState: PMState, toState: PMState, enter: Boolean) {
		appLogger.i(LOG_TAG, "LOGOUTDEBUG:setInitialNotLoggedInState")

		logState("setInitialNotLoggerInState", fromState, toState, enter)

		// This scope is not tied to any lifecycle and NonCancellable keeps it from being
		// cancelled, so the SendBird cleanup runs alongside the synchronous steps below with no
		// ordering between them.
		CoroutineScope(Dispatchers.IO + NonCancellable).launch {
			sendBirdHelper.disconnectToSendBird()
			sendBirdHelper.setSBUser(null)
			sendBirdHelper.deleteChannel()
		}

		repUserInfo.removeLoggedInUser()
		// Detached before the pairing data is reset, so pairing updates after logout no longer
		// send events to the state machine.
		unobservePairingRecord()

		repPairingInfo.stopWatchingServerChanges()
		repPairingInfo.setInitialState()

		repPairingRequestInfo.stopWatchingServerChanges()
		repSubscriptionCollectionPatient.stopWatchingBackendChanges()
		repCaregiverDeviceInfo.stopWatchingBackendChanges()

		ServiceSensors.removeOngoingNotification(context)
		appLogger.i(LOG_TAG, "LOGOUTDEBUG:setInitialNotLoggedInState: Done")
	}

	fun setLoggedInState(fromState: PMState, toState: PMState, enter: Boolean) {
		appLogger.i(LOG_TAG, "LOGOUTDEBUG:setLoggedInState")
		logState("setLoggedInState", fromState, toState, enter)
		appLogger.d(LOG_TAG, "setLoggedInState")

		// Safe to reach on every entry, because the flag inside observePairingRecord prevents
		// registering the same observer twice.
		observePairingRecord()

		ServiceSensors.stopBackgroundService(context)
		// A failed SendBird connection is only reported; the state change still completes, and
		// nothing here retries.
		CoroutineScope(Dispatchers.IO + NonCancellable).launch {
			val result = sendBirdHelper.connectSendBirdUser()
			if (result.isFailure) {
				Firebase.reportExceptionWithText(result.exceptionOrNull(), "Failed to connect to sendBird", LOG_TAG)
			}
		}
		appLogger.i(LOG_TAG, "LOGOUTDEBUG:setLoggedInState: DONE")
	}
	/**
	 * While waiting for a pairing, only pairing requests and pairing info are watched;
	 * subscription and caregiver device watchers are stopped.
	 */
	fun seInitialWaitingForPairingState(fromState: PMState, toState: PMState, enter: Boolean) {
		appLogger.i(LOG_TAG, "LOGOUTDEBUG:seInitialWaitingForPairingState")

		logState("seInitialWaitingForPairingState", fromState, toState, enter)

		repSubscriptionCollectionPatient.stopWatchingBackendChanges()
		repPairingRequestInfo.startWatchingBackendChanges()
		repCaregiverDeviceInfo.stopWatchingBackendChanges()
		ServiceSensors.stopBackgroundService(context)
		repPairingInfo.startWatchingBackendChanges()

		appLogger.i(LOG_TAG, "LOGOUTDEBUG:seInitialWaitingForPairingState done")
	}

	/**
	 * Turns on all three backend watchers and stops the background sensor service.
	 */
	fun setPairedInActivityState(fromState: PMState, toState: PMState, enter: Boolean) {
		logState("setPairedInActivityState", fromState, toState, enter)
		repPairingRequestInfo.startWatchingBackendChanges()
		repSubscriptionCollectionPatient.startWatchingBackendChanges()
		repCaregiverDeviceInfo.startWatchingBackendChanges()
		ServiceSensors.stopBackgroundService(context)
	}

	/**
	 * Both emails are read only for the log line, which shows the repository's user next to
	 * Firebase's current user.
	 */
	fun setPairedInActivityMonitoringState(fromState: PMState, toState: PMState, enter: Boolean) {
		val user1 = (repUserInfo.loggedInUser.value)?.email
		val userFB = FirebaseAuth.getInstance().currentUser
		val user2 = userFB?.email
		logState("LOGOUTDEBUG: setPairedInActivityMonitoringState with $user1, $user2",
			fromState, toState, enter)
		repPairingRequestInfo.startWatchingBackendChanges()
		ServiceSensors.startBackgroundService(context)
		backendHelper.startListeningToMessages()
	}

	/**
	 * Each watcher is stopped and then started again, so it re-subscribes from scratch after the
	 * set of pairings changes.
	 */
	fun pairingsChanged() {
		appLogger.i(LOG_TAG, "PMState: Pairing info changed")
		repSubscriptionCollectionPatient.stopWatchingBackendChanges()
		repSubscriptionCollectionPatient.startWatchingBackendChanges()
		repCaregiverDeviceInfo.stopWatchingBackendChanges()
		repCaregiverDeviceInfo.startWatchingBackendChanges()
		backendHelper.stopListeningToMessages()
		backendHelper.startListeningToMessages()
	}

	/**
	 * Pairing request watching stops, but message listening is started, so messages are still
	 * received in this state.
	 */
	fun setOnlyServiceRunning(fromState: PMState, toState: PMState, enter: Boolean) {
		logState("setOnlyServiceRunning", fromState, toState, enter)
		repPairingRequestInfo.stopWatchingServerChanges()
		backendHelper.startListeningToMessages()
	}

	/**
	 * The exit flag is passed into logState's enter slot, so the logged label follows its value.
	 */
	fun exitMainActivityPaired(
		fromState: PMState,
		toState: PMState,
		sideEffect: PMSideEffect?,
		exit: Boolean
	) {
		logState("OFFMESSAGES: exitMainActivityPaired", fromState, toState, exit)
		backendHelper.stopListeningToMessages()
	}

	fun exitNoMainActivityPaired(
		fromState: PMState,
		toState: PMState,
		sideEffect: PMSideEffect?,
		exit: Boolean
	) {
		logState("OFFMESSAGES: exitNoMainActivityPaired", fromState, toState, exit)
		backendHelper.stopListeningToMessages()
	}


	// Pairing observing stuff
    private var isObservingPairingRecord = false
	/**
	 * Bridges pairing LiveData into state machine events. Updates arriving before
	 * repPairingInfo.hasLoadedData are ignored, so an empty list from before loading does not
	 * count as "no pairings". After loading, a null or empty list sends OnNoPairings, and a list
	 * of, say, 2 records sends OnPairingsChanged.
	 */
	private val pairingObserver = object: Observer<List<PairingBase.PairingRecord>> {
		override fun onChanged(recordList: List<PairingBase.PairingRecord>?) {
			val size = recordList?.size
			appLogger.d(LOG_TAG, "StateMachine: Pairing records changed: $size hasLoadedData:${repPairingInfo.hasLoadedData}")

			if(repPairingInfo.hasLoadedData) {
				if (recordList.isNullOrEmpty()) {
					stateMachine.transition(PMEvent.OnNoPairings)
				} else {
					stateMachine.transition(PMEvent.OnPairingsChanged)
				}
			} else {
				appLogger.i(LOG_TAG, "STARTSERVICE: observePairingRecord: pairing record is not loaded yet, so no action")
			}
		}
	}
	/**
	 * Guarded by isObservingPairingRecord because observeForever is not tied to a lifecycle and
	 * stays registered until removeObserver is called.
	 */
	private fun observePairingRecord() {
		if(!isObservingPairingRecord) {
			repPairingInfo.allPairingRecordLiveData.observeForever(pairingObserver)
			isObservingPairingRecord = true
		}
	}
	/**
	 * Clearing the flag allows a later login to register the observer again.
	 */
	private fun unobservePairingRecord() {
		if(isObservingPairingRecord) {
			repPairingInfo.allPairingRecordLiveData.removeObserver(pairingObserver)
			isObservingPairingRecord = false
		}
	}

}
