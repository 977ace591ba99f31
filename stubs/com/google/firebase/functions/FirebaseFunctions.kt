// Stand-in for com.google.firebase.functions.FirebaseFunctions (firebase-functions is not served). The
// app's callables send e-mail, SMS and push notifications, which cannot be done here: each call is
// recorded in FirebaseFunctions.calls (name, region, data), where a test or a run reads it, and the task
// completes successfully.
package com.google.firebase.functions

import java.util.Collections

class FirebaseFunctions private constructor(private val region: String) {

    /** One call the app made to a callable function. */
    data class Call(val name: String, val region: String, val data: Any?)

    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name, region)

    companion object {
        private const val DEFAULT_REGION = "us-central1"

        /** Every call made so far, oldest first. */
        @JvmField
        val calls: MutableList<Call> = Collections.synchronizedList(mutableListOf())

        @JvmStatic
        fun getInstance(): FirebaseFunctions = FirebaseFunctions(DEFAULT_REGION)

        @JvmStatic
        fun getInstance(regionOrCustomDomain: String): FirebaseFunctions = FirebaseFunctions(regionOrCustomDomain)
    }
}
