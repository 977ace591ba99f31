/*
 * Maps subscription tiers to store SKU strings and caregiver caps, resolves tiers by SKU or name,
 * and ranks tiers by declaration order. Koin supplies a logger to the companion and a Context to
 * the constants, so Koin must be started before a failed lookup or getUserString runs.
 */
package com.draratia.peaceofmind.sharedlibrary.repository

import android.content.Context
import com.draratia.peaceofmind.sharedlibrary.R
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Declaration order matters: isAtLeast and getUserString both rely on ordinal, so reordering
 * constants changes comparisons and labels.
 */
enum class SubscriptionLevel(val sku: String, val maxCaregivers: Int) : KoinComponent {
    membership_free("subscription_free_v2", 2),
    membership_bronze("subscription_bronze_v2", 3),
    membership_silver("subscription_silver_v2", 4),
    membership_gold("subscription_gold_v2", 5);

    companion object : KoinComponent {
        private val appLogger: AppLogger by inject()

        fun getBySku(sku: String): SubscriptionLevel? {
            return try {
                // first throws when no SKU matches; the catch logs a warning and returns null
                // instead.
                SubscriptionLevel.values().first{ it.sku == sku}
            } catch (e:Exception) {
                appLogger.w(LOG_TAG,"SKU_NAME: Could not lookup subscription level by sku $sku")
                null
            }
        }

        fun getByName(name: String): SubscriptionLevel? {
            return try {
                SubscriptionLevel.values().first { it.name == name }
            } catch (e: Exception) {
                appLogger.w(LOG_TAG, "SKU_NAME: Could not lookup subscription level by name $name")
                null
            }
        }

        /**
         * Gold maps to itself, so stepping upward stops at the top tier.
         */
        fun getNextLevel(maxSubscriptionLevel: SubscriptionLevel): SubscriptionLevel {
            return when(maxSubscriptionLevel) {
                SubscriptionLevel.membership_free -> SubscriptionLevel.membership_bronze
                SubscriptionLevel.membership_bronze -> SubscriptionLevel.membership_silver
                SubscriptionLevel.membership_silver -> SubscriptionLevel.membership_gold
                SubscriptionLevel.membership_gold -> SubscriptionLevel.membership_gold
            }
        }
    }

    private val context : Context by inject()

    fun isAtLeast(level: SubscriptionLevel) : Boolean {
        // Example: silver.isAtLeast(bronze) compares 2 >= 1, giving true; equal tiers also pass.
        return this.ordinal >= level.ordinal
    }

    fun getUserString():String {
        // The array is indexed by ordinal, so it needs one entry per tier in declaration order.
        return context.resources.getStringArray(R.array.subscription_level_text)[this.ordinal]
    }
}
