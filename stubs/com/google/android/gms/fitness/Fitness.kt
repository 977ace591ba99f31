// Stand-in for com.google.android.gms.fitness.Fitness (play-services-fitness, not on the class path: Google Fit keeps
// its history inside Google Play services on a phone, which no machine here has). Its history is an in-memory store,
// per application, of the samples a test or a run records with recordSample; HistoryClient answers reads from it.
package com.google.android.gms.fitness

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.data.DataType
import java.util.WeakHashMap

object Fitness {
    internal class Sample(val dataType: DataType, val timeMillis: Long, val value: Number)

    private val samples = WeakHashMap<Context, MutableList<Sample>>()

    @JvmStatic
    fun getHistoryClient(context: Context, account: GoogleSignInAccount): HistoryClient =
        HistoryClient(context, account)

    /** Records [value] (steps, or meters of distance) of [dataType] as measured at [timeMillis]. */
    @JvmStatic
    fun recordSample(context: Context, dataType: DataType, timeMillis: Long, value: Number) {
        synchronized(samples) { samples.getOrPut(context.applicationContext) { mutableListOf() } += Sample(dataType, timeMillis, value) }
    }

    internal fun samplesOf(context: Context): List<Sample> =
        synchronized(samples) { samples[context.applicationContext]?.toList() ?: emptyList() }
}
