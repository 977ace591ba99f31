/*
 * Completes a suspended lookup with a group channel URL read from a Firestore document. onSuccess
 * stores the field in the shared url holder, logs it, then resumes the continuation.
 */
package com.draratia.peaceofmind.patient.backend

import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.PMResult
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

private class ChatInfoSuccessListener<TResult>(
    private val url: Ref.ObjectRef<String?>,
    private val helper: BackendHelper,
    private val continuation: Continuation<PMResult<String?>>
) :
    OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(documentSnapshot: DocumentSnapshot) {
        // getString yields null when the field is absent, and that null is wrapped in PMResult and
        // passed on rather than treated as a failure.
        url.element = documentSnapshot.getString("group_channel_url")
        helper.appLogger.d(
            helper.LOG_TAG,
            "SBDM: get chat channel url from firestore = " + url.element
        )

        continuation.resumeWith(Result.success<PMResult<String?>>(PMResult(url.element)))
    }
}
