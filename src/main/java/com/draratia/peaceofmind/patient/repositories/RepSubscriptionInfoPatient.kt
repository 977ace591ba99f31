/*
 * Supplies the patient side's forced subscription level as the highest forced level among all
 * pairing records, or membership_free when there are none.
 */
package com.draratia.peaceofmind.patient.repositories

import com.draratia.peaceofmind.sharedlibrary.repository.RepSubscriptionInfo
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class RepSubscriptionInfoPatient(val appLogger: AppLogger
) : RepSubscriptionInfo(appLogger), KoinComponent {

    /**
     * Resolved through Koin on first access rather than at construction.
     */
    private val repPairingInfo: RepPairingInfo by inject()

    override fun getForcedSubscriptionLevel(): SubscriptionLevel {

        return repPairingInfo.allPairingRecordList.map {
            it._getForcedSubscriptionLevel()
        }.maxOrNull() ?: SubscriptionLevel.membership_free
    }
}
