/*
 * Keeps the patient's caregiver subscription records and works out the effective subscription
 * level from them plus a forced level. setCaregiverSubscriptions copies the incoming list into
 * both a volatile field and a LiveData. Changing forcedSubscriptionLevel re-posts that stored copy
 * so mapped observers recompute. Each level query takes the highest caregiver level and raises it
 * to the forced level when the forced one ranks higher. With no records it falls back to the
 * forced level.
 */
package com.draratia.peaceofmind.patient.repositories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import com.draratia.peaceofmind.sharedlibrary.communication.IBackendWatches
import com.draratia.peaceofmind.sharedlibrary.communication.PairingBase
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG

class RepSubscriptionCollectionPatient(private val appLogger: AppLogger,
                                       private val backendHelper: IBackendWatches) {

    private val _caregiverSubscriptionsLiveData: MutableLiveData<MutableList<RepSubscriptionInfoPatient>> =
        MutableLiveData(mutableListOf())

    /**
     * Holds the list last posted to the LiveData, so the forced-level setter can re-post it
     * without reading LiveData.value, which lags behind postValue until the main thread runs.
     */
    @Volatile
    private var latestCaregiverSubscriptions: MutableList<RepSubscriptionInfoPatient> = mutableListOf()

    // setting a new level re-posts the current list so observers recalculate
    var forcedSubscriptionLevel: SubscriptionLevel = SubscriptionLevel.membership_free
        set(newLevel) {
            field = newLevel
            _caregiverSubscriptionsLiveData.postValue(latestCaregiverSubscriptions)
        }

    fun startWatchingBackendChanges() {
        appLogger.d(LOG_TAG, "PMStateFun: RepSubscriptionInfoPatient:startWatchingBackendChanges")
        backendHelper.startWatchSubscriptionsFromBackend()
    }

    fun stopWatchingBackendChanges() {
        appLogger.d(LOG_TAG, "PMStateFun: RepSubscriptionInfoPatient:stopWatchingBackendChanges")
        backendHelper.stopWatchSubscriptionsFromBackend()
    }


    val caregiverSubscriptionsLiveData: LiveData<MutableList<RepSubscriptionInfoPatient>>
        get() = _caregiverSubscriptionsLiveData



    /**
     * This is non-null because the LiveData starts with an empty list and only non-null lists are
     * posted to it.
     */
    private val caregiverSubscriptionsValue: MutableList<RepSubscriptionInfoPatient>
        get() = caregiverSubscriptionsLiveData.value!!

    /**
     * With no records the forced level is returned as is; otherwise calcLevelWithForce takes the
     * higher of the forced level and the best caregiver level.
     */
    fun getMaxSubscriptionLevel(): SubscriptionLevel {

        return if (caregiverSubscriptionsValue.isEmpty()) {

            forcedSubscriptionLevel
        } else {
            calcLevelWithForce(caregiverSubscriptionsValue)
        }
    }

    /**
     * Levels are compared by SubscriptionLevel's own ordering. Records at two levels give the
     * higher one, and a forced level ranked above both replaces it. A null natural level, from an
     * empty list, also yields the forced level.
     */
    private fun calcLevelWithForce(caregiverSubscriptionsValue: MutableList<RepSubscriptionInfoPatient>): SubscriptionLevel {
        var subscriptionLevel: SubscriptionLevel? = getNaturalSubscriptionLevel(caregiverSubscriptionsValue)
        if (subscriptionLevel == null ||
            forcedSubscriptionLevel > subscriptionLevel
        ) {
            subscriptionLevel = forcedSubscriptionLevel
        }
        appLogger.d(LOG_TAG, "Subscription Level returned is $subscriptionLevel")
        return subscriptionLevel
    }

    /**
     * Each read builds a new mapped LiveData, so an observer should keep the instance it gets
     * rather than re-reading the property.
     */
    val maxSubscriptionLevelLiveData: LiveData<SubscriptionLevel>
        get() = Transformations.map(caregiverSubscriptionsLiveData) { transform ->
            calcLevelWithForce(transform)
        }

    private fun getNaturalSubscriptionLevel(caregiverSubscriptionsValue: MutableList<RepSubscriptionInfoPatient>): SubscriptionLevel? {
        return caregiverSubscriptionsValue.map { repSubscriptionInfo ->
            repSubscriptionInfo.subscriptionLevel
        }.maxOrNull()
    }

    /**
     * True only when the forced level ranks strictly above the best caregiver level, with
     * membership_free used for an empty list.
     */
    val isForcedSubscriptionLevel: Boolean
        get() {
            val subscriptionLevel = _caregiverSubscriptionsLiveData.value?.let { getNaturalSubscriptionLevel(it) }
                ?: SubscriptionLevel.membership_free

            return forcedSubscriptionLevel > subscriptionLevel
        }

    val maxSubscriptionLevelOrDefault: SubscriptionLevel
        get() = getMaxSubscriptionLevel()

    /**
     * Matches the first record whose subscription info carries this caregiver ID. No match, or a
     * record without subscription info, counts as membership_free.
     */
    fun getCaregiverSubscriptionLevel(firebaseID: String): SubscriptionLevel {
        return caregiverSubscriptionsValue.find {
            it.subscriptionInfo?.caregiverFirebaseId == firebaseID
        }?.subscriptionLevel
            ?: SubscriptionLevel.membership_free
    }

    /**
     * An unpaired record counts as free whatever level its caregiver holds.
     */
    fun isFreeSubscription(record: PairingBase.PairingRecord): Boolean {
        return !record.isPaired() || getCaregiverSubscriptionLevel(record.caregiver_firebase_id) == SubscriptionLevel.membership_free
    }

    /**
     * Copying detaches the stored list from the caller's, so later edits by the caller change
     * neither the field nor the posted value.
     */
    fun setCaregiverSubscriptions(list: MutableList<RepSubscriptionInfoPatient>) {
        val copy = list.toMutableList()
        latestCaregiverSubscriptions = copy
        _caregiverSubscriptionsLiveData.postValue(copy)
        appLogger.d(LOG_TAG, "SUBSCR: ${list.size} subscription records, max level is ${getMaxSubscriptionLevel()}")
    }

    fun shouldSendNotifications(caregiverFirebaseId: String): Boolean =
        getMaxSubscriptionLevel().isAtLeast(SubscriptionLevel.membership_bronze)

    fun getMaxNumberOfCaregiver(): Int = getMaxSubscriptionLevel().maxCaregivers
}
