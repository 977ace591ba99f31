package com.draratia.peaceofmind.sharedlibrary.communication

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

/**
 * Id of this device as stored in the pairing records ("patient_device_ids"). It is the Android id,
 * which stays the same across reinstalls of the app on the same device.
 */
@SuppressLint("HardwareIds")
fun getCurrentDeviceId(context: Context): String =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
