package com.draratia.peaceofmind.sharedlibrary.communication

/**
 * Which app wrote a logging table entry.
 */
enum class InfoSource {
    Caregiver,
    Patient
}
