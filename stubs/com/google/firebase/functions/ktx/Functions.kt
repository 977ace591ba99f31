// Stand-in for the firebase-functions-ktx extension (not served): Firebase.functions is the
// FirebaseFunctions stand-in of the default region.
package com.google.firebase.functions.ktx

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.ktx.Firebase

val Firebase.functions: FirebaseFunctions
    get() = FirebaseFunctions.getInstance()
