// Stand-in for com.google.android.gms.fitness.HistoryClient (play-services-fitness, not on the class path: see
// Fitness.kt). Reads fail until the account has been granted the read scopes of the requested types; otherwise the
// recorded samples are summed per bucket of the request's time range (the last bucket ends at the range's end), with
// an empty data set for a type that has nothing in a bucket.
package com.google.android.gms.fitness

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.Value
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class HistoryClient internal constructor(private val context: Context, private val account: GoogleSignInAccount) {

    fun readData(request: DataReadRequest): Task<DataReadResponse> {
        val needed = FitnessOptions.builder()
            .apply { request.aggregatedTypes.forEach { addDataType(it, FitnessOptions.ACCESS_READ) } }
            .build()
        if (!GoogleSignIn.hasPermissions(account, needed)) {
            return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
        }
        val samples = Fitness.samplesOf(context)
        val buckets = mutableListOf<Bucket>()
        var start = request.startMillis
        while (start < request.endMillis) {
            val end = minOf(start + request.bucketMillis, request.endMillis)
            val inBucket = samples.filter { it.timeMillis >= start && it.timeMillis < end }
            buckets += Bucket(request.aggregatedTypes.map { type -> sum(type, inBucket.filter { it.dataType == type }) })
            start = end
        }
        return Tasks.forResult(DataReadResponse(Status.RESULT_SUCCESS, buckets, emptyList()))
    }

    private fun sum(type: DataType, samples: List<Fitness.Sample>): DataSet {
        if (samples.isEmpty()) return DataSet(type, emptyList())
        val values = type.fields.associateWith { field ->
            if (field.format == Field.FORMAT_INT32) Value(field.format, samples.sumOf { it.value.toLong() }.toInt())
            else Value(field.format, samples.sumOf { it.value.toDouble() }.toFloat())
        }
        return DataSet(type, listOf(DataPoint(type, values)))
    }
}
