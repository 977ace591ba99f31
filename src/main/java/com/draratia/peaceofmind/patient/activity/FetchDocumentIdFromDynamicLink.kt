/*
 * Returns the dynamic link value, or null via getOrNull on failure.
 */
package com.draratia.peaceofmind.patient.activity

internal suspend fun MainActivity.fetchDocumentIdFromDynamicLink(): String? {
    return getDynamicLink().getOrNull()
}
