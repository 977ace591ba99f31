/*
 * Tracks a subscription tier and derives a combined level that observers see and the feature
 * checks read. Subclasses supply a forced level. Assigning subscriptionLevel stores the raw tier,
 * checks expiry, then posts the higher of the raw and forced levels and clears the pending-change
 * flag. A paid tier with a known expiration date and no forced level is dropped to the forced
 * level at once if the date is past; otherwise it gets a one-shot timer that drops it when the
 * date arrives. subscriptionInfo has to be assigned before subscriptionLevel for the expiry check
 * to apply.
 */
package com.draratia.peaceofmind.sharedlibrary.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.draratia.peaceofmind.sharedlibrary.communication.IBackendWatches
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.AppTimer
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.threeten.bp.Duration
import org.threeten.bp.ZonedDateTime

abstract class RepSubscriptionInfo(private val appLogger: AppLogger) : KoinComponent {
    abstract fun getForcedSubscriptionLevel(): SubscriptionLevel

    /**
     * Only one expiration timer is kept, because setExpirationTimer stops the previous one before
     * creating the next.
     */
    private var subscriptionExpirationTimer: AppTimer? = null
    private val backendHelperWatchSubscription: IBackendWatches by inject()
    var subscriptionInfo: SubscriptionInfoData? = null

    // This keeps the actual SubscriptionLevel (free, gold, etc) but restricts acces to it
    private val _subscriptionLevel = MutableLiveData(SubscriptionLevel.membership_free)

    // This keeps the status of the pending change to the User. It needs to be updated as soon as the
    // user wants to make a change
    private val _hasPendingSubscriptionChange = MutableLiveData(false)
    val hasPendingSubscriptionChange: LiveData<Boolean>
        get() {
            return _hasPendingSubscriptionChange
        }

    fun setPendingSubscriptionChange(change: Boolean) {
        _hasPendingSubscriptionChange.postValue(change)
    }

    var subscriptionLevel: SubscriptionLevel = SubscriptionLevel.membership_free
        set(newLevel) {
            field = newLevel
            // When the check finds the subscription already expired, it has already posted the
            // forced level, so the normal post and the pending-flag reset are skipped.
            if (!checkForExpiration(newLevel)) {
                appLogger.d(LOG_TAG, "_hasPendingSubscriptionChange set to false: subscription level has been changed to $newLevel")
                // Compares by the level type's ordering, so a forced silver with a raw bronze
                // posts silver. postValue is applied later on the main thread, so
                // getCombinedSubscriptionLevel called right after may still return the old level.
                _subscriptionLevel.postValue(if (getForcedSubscriptionLevel() > newLevel) getForcedSubscriptionLevel() else newLevel)
                _hasPendingSubscriptionChange.postValue(false)
            }
        }

    fun getCombinedSubscriptionLevelLiveData(): LiveData<SubscriptionLevel> {
        return _subscriptionLevel
    }

    fun getCombinedSubscriptionLevel(): SubscriptionLevel {
        return getCombinedSubscriptionLevelLiveData().value ?: SubscriptionLevel.membership_free
    }

    private fun checkForExpiration(curLevel: SubscriptionLevel): Boolean {
        var expirationIssue = false

        // Expiry applies only to a paid level with a known expiration date while no level is
        // forced; otherwise the result stays false and no timer is set.
        if (curLevel != SubscriptionLevel.membership_free && subscriptionInfo?.expirationDate != null && getForcedSubscriptionLevel() == SubscriptionLevel.membership_free) {
            if (hasExpired()) {
                appLogger.i(LOG_TAG, "Subscription has expired, setting it to free")
                expirationIssue = true
                setSubscriptionToExpired()
            } else {
                setExpirationTimer()
            }
        }

        return expirationIssue
    }

    fun isLoaded(): Boolean {
        return subscriptionInfo != null
    }

    fun isSubscriptionFree(): Boolean {
        return subscriptionLevel == SubscriptionLevel.membership_free
    }

    fun isWearMessageEnabled(): Boolean {
        // The !! holds because the LiveData starts at membership_free and only non-null levels are
        // posted. Wear needs bronze, sleep and night motion need silver, and extreme weather needs
        // gold.
        return getCombinedSubscriptionLevelLiveData().value!!.isAtLeast(SubscriptionLevel.membership_bronze)
    }

    fun isSleepMessageEnabled(): Boolean {
        return getCombinedSubscriptionLevelLiveData().value!!.isAtLeast(SubscriptionLevel.membership_silver)
    }

    fun isNightMotionMessageEnabled(): Boolean {
        return getCombinedSubscriptionLevelLiveData().value!!.isAtLeast(SubscriptionLevel.membership_silver)
    }

    fun isExtremeWeatherMessageEnabled(): Boolean {
        return getCombinedSubscriptionLevelLiveData().value!!.isAtLeast(SubscriptionLevel.membership_gold)
    }

    fun isForcedSubscriptionLevel(): Boolean {
        // Compares against the raw stored level, not the combined one.
        return getForcedSubscriptionLevel() > subscriptionLevel
    }

    /**
     * Counts as expired when there is no subscription info or no expiration date, as well as when
     * the date is before now.
     */
    fun hasExpired() = subscriptionInfo?.expirationDate?.isBefore(ZonedDateTime.now()) ?: true

    private fun setSubscriptionToExpired() {
        appLogger.i(LOG_TAG, "Subscription has expired")
        _subscriptionLevel.postValue(getForcedSubscriptionLevel())
    }

    private fun setExpirationTimer() {
        // Milliseconds until expiry: a date 90 minutes ahead gives 5,400,000 ms, which is logged
        // as 90 minutes. The caller has just checked hasExpired, so the date is non-null and not
        // in the past.
        val duration = Duration.between(
            ZonedDateTime.now(),
            subscriptionInfo!!.expirationDate
        ).toMillis()
        appLogger.d(LOG_TAG, "The subscription will expire in ${duration / 1000 / 60} minutes")
        subscriptionExpirationTimer?.stop()

        // One-shot timer. When it fires, the combined level drops to the forced level, while the
        // raw subscriptionLevel field keeps its value.
        subscriptionExpirationTimer = AppTimer(duration, isPeriodic = false) {
            appLogger.d(LOG_TAG, "Subscription expiration timer fired")
            setSubscriptionToExpired()
        }
    }

    fun startWatchingBackendChanges() {
        backendHelperWatchSubscription.startWatchSubscriptionsFromBackend()
    }

    fun stopWatchingToBackendChanges() {
        backendHelperWatchSubscription.stopWatchSubscriptionsFromBackend()
    }

    override fun toString(): String {
        return "RepSubscriptionInfo(expirationDate=${subscriptionInfo?.expirationDate}, purchaseToken=${subscriptionInfo?.purchaseToken}, subscriptionUpdateTime=${subscriptionInfo?.subscriptionUpdateTime}, _subscriptionLevel=$_subscriptionLevel)"
    }
}
