/*
 * Pairs using a document ID that must be non-null; null throws NullPointerException.
 */
package com.draratia.peaceofmind.patient.activity

internal suspend fun MainActivity.pairWithDocumentId(documentID: String?) {
    doPairWithGivenDocumentID(documentID!!)
}
