package com.draratia.peaceofmind.sharedlibrary.messages

/**
 * How serious a message is for the caregiver; stored under "_importance".
 */
enum class Importance {
    Normal,
    Warning,
    Emergency
}
