package com.draratia.peaceofmind.sharedlibrary.messages

/**
 * Whether the patient granted a permission the app asks for.
 */
enum class PermissionStatus {
    Allowed,
    Denied
}
