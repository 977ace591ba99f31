/*
 * Lists mobile platforms and tests a value for Android.
 */
package com.draratia.peaceofmind.sharedlibrary.communication

enum class MobilePlatform {
    Android,
    iOS,
    Unknown;

    /**
     * Tests the argument, not the receiver.
     */
    fun isAndroid(platform: MobilePlatform) = platform == Android
}
