// Stand-in for com.google.android.gms.fitness.request.DataReadRequest (play-services-fitness, not on the class path:
// Google Fit keeps its history inside Google Play services on a phone). An aggregate read: which types, over which
// time range, in buckets of which length.
package com.google.android.gms.fitness.request

import com.google.android.gms.fitness.data.DataType
import java.util.concurrent.TimeUnit

class DataReadRequest private constructor(
    internal val aggregatedTypes: List<DataType>,
    internal val startMillis: Long,
    internal val endMillis: Long,
    internal val bucketMillis: Long,
) {
    class Builder {
        private val aggregatedTypes = mutableListOf<DataType>()
        private var startMillis = 0L
        private var endMillis = 0L
        private var bucketMillis = 0L

        fun aggregate(dataType: DataType): Builder = apply { aggregatedTypes += dataType }

        fun bucketByTime(duration: Int, timeUnit: TimeUnit): Builder = apply {
            bucketMillis = timeUnit.toMillis(duration.toLong())
        }

        fun setTimeRange(start: Long, end: Long, timeUnit: TimeUnit): Builder = apply {
            startMillis = timeUnit.toMillis(start)
            endMillis = timeUnit.toMillis(end)
        }

        fun build(): DataReadRequest {
            check(startMillis in 1 until endMillis) { "Must specify a valid time interval" }
            check(aggregatedTypes.isNotEmpty()) { "Must add at least one data type" }
            check(bucketMillis > 0) { "Must specify a valid bucketing strategy while requesting aggregation" }
            return DataReadRequest(aggregatedTypes.toList(), startMillis, endMillis, bucketMillis)
        }
    }
}
