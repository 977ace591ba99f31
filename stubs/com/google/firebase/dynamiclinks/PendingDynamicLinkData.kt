// Stand-in for com.google.firebase.dynamiclinks.PendingDynamicLinkData (firebase-dynamic-links is not
// served): the deep link found in the intent that opened the app.
package com.google.firebase.dynamiclinks

import android.net.Uri

class PendingDynamicLinkData internal constructor(val link: Uri?) {
    override fun toString(): String = "PendingDynamicLinkData(link=$link)"
}
