package com.draratia.peaceofmind.patient.backend

// Some result code for the caregiver/patient pairing
enum class PairingResultCode() {
    /**
     * Declaration order sets ordinal(); reordering changes ordinals and compareTo results.
     */
    OK,
    FAILED,
    NO_RECORD,
    ILLEGAL_DOCUMENT,
    FAILED_GET_OLD,
    FAILED_DELETE_OLD,
}
