package com.draratia.peaceofmind.sharedlibrary.utils

import android.view.View
import android.view.ViewGroup
import com.draratia.peaceofmind.sharedlibrary.communication.PairingBase
import java.util.Locale

/**
 * Upper-cases the first character in the default locale; the rest is kept.
 */
fun String.capitalize(): String =
    replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }

/**
 * Two decimals, for log lines.
 */
fun Double.toRoundedString(): String = "%.2f".format(this)

// countries that give temperatures in Fahrenheit
private val FAHRENHEIT_COUNTRIES = setOf("US", "LR", "MM")

/**
 * A temperature in degrees Celsius, shown in whole degrees of the default locale's scale.
 */
fun Double.temperatureForLocale(): String =
    if (Locale.getDefault().country in FAHRENHEIT_COUNTRIES) "%.0f°F".format(this * 9 / 5 + 32)
    else "%.0f°C".format(this)

/**
 * The records of a pairing list for log lines.
 */
fun List<PairingBase.PairingRecord>.formatAsString(): String =
    "$size records: " + joinToString(separator = ", ", prefix = "[", postfix = "]")

/**
 * Every view below this one, depth first; empty for a view that is not a ViewGroup.
 */
fun View.childrenRecursiveSequence(): Sequence<View> = sequence {
    val group = this@childrenRecursiveSequence as? ViewGroup ?: return@sequence
    for (i in 0 until group.childCount) {
        val child = group.getChildAt(i)
        yield(child)
        yieldAll(child.childrenRecursiveSequence())
    }
}
