// Stand-in for com.google.android.gms.fitness.result.DataReadResponse (play-services-fitness, not on the class path:
// see request/DataReadRequest.kt). The answer to a read: its status (the real basement Status), the buckets of an
// aggregate read, and the data sets of an unbucketed one.
package com.google.android.gms.fitness.result

import com.google.android.gms.common.api.Status
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataSet

class DataReadResponse internal constructor(val status: Status, val buckets: List<Bucket>, val dataSets: List<DataSet>)
