package com.draratia.peaceofmind.sharedlibrary.messages

/**
 * Kind of network the patient's device is on. The names are stored and matched with valueOf.
 */
enum class NetworkType {
    WiFi,
    Mobile,
    Unavailable,
    Unknown,
    Other
}
