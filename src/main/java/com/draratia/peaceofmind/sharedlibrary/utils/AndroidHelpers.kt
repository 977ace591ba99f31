package com.draratia.peaceofmind.sharedlibrary.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val GOOGLE_FIT_PACKAGE_NAME = "com.google.android.apps.fitness"

/**
 * Package info of this app (versionName, longVersionCode).
 */
fun getVersionInfo(context: Context): PackageInfo =
    context.packageManager.getPackageInfo(context.packageName, 0)

/**
 * The app's version, "name (code)", put into the string [resId] as its one argument.
 */
fun getBuildVersionString(context: Context, @StringRes resId: Int): String {
    val info = getVersionInfo(context)
    return context.getString(resId, "${info.versionName} (${info.longVersionCode})")
}

fun isGoogleFitInstalled(ctx: Context): Boolean =
    try {
        ctx.packageManager.getPackageInfo(GOOGLE_FIT_PACKAGE_NAME, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

fun Activity.isFinishingOrDestroyed(): Boolean = isFinishing || isDestroyed

@JvmName("isActivityFinishingOrDestroyed")
fun isFinishingOrDestroyed(activity: Activity): Boolean = activity.isFinishingOrDestroyed()

/**
 * Opens the system list where the user turns battery optimization off for this app.
 */
fun Activity.openOptimizationSettings() {
    startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
}

/**
 * Starts the service as a foreground service where the OS requires it (Android 8 and later), as
 * a plain service before.
 */
fun startBackgroundServiceSmart(context: Context, intent: Intent) {
    ContextCompat.startForegroundService(context, intent)
}

/**
 * Shows a toast; callable from any thread, the toast itself is shown on the main thread.
 */
@JvmName("makeToastWith")
fun makeToast(context: Context, text: String, duration: Int = Toast.LENGTH_SHORT) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        Toast.makeText(context, text, duration).show()
    } else {
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, text, duration).show() }
    }
}

fun Context.makeToast(text: String, duration: Int) = makeToast(this, text, duration)

fun Context.makeToast(@StringRes resId: Int, duration: Int) = makeToast(this, getString(resId), duration)

/**
 * Runs [block] on the main thread, in [lifecycle] so it is dropped once that scope ends.
 */
fun onUiThread(lifecycle: CoroutineScope = CoroutineScope(Dispatchers.Main), block: () -> Unit) {
    lifecycle.launch(Dispatchers.Main) { block() }
}

@JvmName("onUiThreadIn")
fun CoroutineScope.onUiThread(block: () -> Unit) = onUiThread(this, block)
