package com.draratia.peaceofmind.sharedlibrary.messages

/**
 * Connectivity of the patient's device. The names are stored and matched with valueOf.
 */
enum class NetworkStatus {
    Available,
    Unavailable,
    Lost,
    Unknown
}
