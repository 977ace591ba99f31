package com.draratia.peaceofmind.sharedlibrary.communication

import android.net.Uri
import com.google.firebase.dynamiclinks.DynamicLink

/**
 * Settings of the dynamic links sent in pairing e-mails. The domain is a placeholder, like the
 * links' own host in AppCommunicationHelper.
 */
private const val DEEP_LINK_DOMAIN_URI_PREFIX = "https://links.example"
private const val PATIENT_APP_PACKAGE_NAME = "com.draratia.peaceofmind.patient"
private const val CAREGIVER_APP_PACKAGE_NAME = "com.draratia.peaceofmind.caregiver"
private const val CAREGIVER_IOS_BUNDLE_ID = "com.draratia.peaceofmind.caregiver"

/**
 * A link that opens the caregiver app on Android.
 */
fun DynamicLink.Builder.caregiverDeepLinkBuilder(link: String) {
    setLink(Uri.parse(link))
    setDomainUriPrefix(DEEP_LINK_DOMAIN_URI_PREFIX)
    setAndroidParameters(DynamicLink.AndroidParameters.Builder(CAREGIVER_APP_PACKAGE_NAME).build())
}

/**
 * A link that opens the caregiver app on iOS.
 */
fun DynamicLink.Builder.iosCaregiverDeepLinkBuilder(link: String) {
    setLink(Uri.parse(link))
    setDomainUriPrefix(DEEP_LINK_DOMAIN_URI_PREFIX)
    setIosParameters(DynamicLink.IosParameters.Builder(CAREGIVER_IOS_BUNDLE_ID).build())
}

/**
 * A link that opens this (patient) app on Android.
 */
fun DynamicLink.Builder.patientDeepLinkBuilder(link: String) {
    setLink(Uri.parse(link))
    setDomainUriPrefix(DEEP_LINK_DOMAIN_URI_PREFIX)
    setAndroidParameters(DynamicLink.AndroidParameters.Builder(PATIENT_APP_PACKAGE_NAME).build())
}
