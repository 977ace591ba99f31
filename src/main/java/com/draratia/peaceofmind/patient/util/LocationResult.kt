/*
 * Outcome of a location check: a change, no change, or inconclusive.
 */
package com.draratia.peaceofmind.patient.util

enum class LocationResult {
    CHANGE_DETECTED,
    NO_CHANGE,
    INCONCLUSIVE
}
