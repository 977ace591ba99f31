// Stand-in for com.google.firebase.functions.HttpsCallableResult (firebase-functions is not served):
// what a callable returned.
package com.google.firebase.functions

class HttpsCallableResult internal constructor(val data: Any?)
