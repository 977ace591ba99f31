package com.draratia.peaceofmind.sharedlibrary.messages

/**
 * Activity the patient was detected doing. The names are stored and matched with valueOf.
 */
enum class UserActivityType {
    InVehicle,
    Walking,
    Running,
    Idle,
    Unknown
}
