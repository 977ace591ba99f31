package com.draratia.peaceofmind.sharedlibrary.communication

/**
 * Event kinds, grouped by the state each one changes; the group comments mark the boundaries.
 */
enum class EventType {
    // events that affect subscription for updates
    Subscription,
    UnSubscribe,

    // events that change pairing status
    Pair,
    UnPair,

    // events that change the pairing code
    GeneratePairingCode,
    DeleteOwnPartiallyPairedPairingRecord,

    // events that change current user login status
    Login,
    LogOut,

    // change to partial pairing
    ToPartialPairing
}
