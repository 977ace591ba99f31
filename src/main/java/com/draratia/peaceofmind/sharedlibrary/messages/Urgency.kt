package com.draratia.peaceofmind.sharedlibrary.messages

/**
 * When a message leaves the patient's queue: with the next batch, or at once.
 */
enum class Urgency {
    Normal,
    SendNow
}
