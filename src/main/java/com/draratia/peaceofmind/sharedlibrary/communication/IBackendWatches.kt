package com.draratia.peaceofmind.sharedlibrary.communication

/**
 * Start and stop the backend listeners that keep the subscription and pairing request
 * repositories current.
 */
interface IBackendWatches {
    fun startWatchSubscriptionsFromBackend()
    fun stopWatchSubscriptionsFromBackend()
    fun startWatchPairingRequestsFromBackend()
    fun stopWatchPairingRequestsFromBackend()
}
