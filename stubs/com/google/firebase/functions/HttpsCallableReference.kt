// Stand-in for com.google.firebase.functions.HttpsCallableReference (firebase-functions is not served):
// call(data) records the call in FirebaseFunctions.calls and completes with an empty result.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class HttpsCallableReference internal constructor(private val name: String, private val region: String) {

    fun call(data: Any?): Task<HttpsCallableResult> {
        FirebaseFunctions.calls.add(FirebaseFunctions.Call(name, region, data))
        return Tasks.forResult(HttpsCallableResult(null))
    }
}
