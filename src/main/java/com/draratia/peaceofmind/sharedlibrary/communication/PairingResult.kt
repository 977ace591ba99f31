package com.draratia.peaceofmind.sharedlibrary.communication

/**
 * Outcome of an attempt to pair with a caregiver.
 */
enum class PairingResult {
    PAIRED_SUCCESSFULLY,

    // no pairing record or request exists for the given id
    NO_PAIRING_RECORD,

    // already paired with this caregiver, fully or by e-mail only
    ALREADY_PAIRED_FULLY,
    ALREADY_PAIRED_EMAIL_ONLY,

    FAILED,

    // paired, but the used request could not be deleted
    RECORD_DELETE_FAILED,

    // the pairing request is too old to be used
    RECORD_EXPIRED
}
