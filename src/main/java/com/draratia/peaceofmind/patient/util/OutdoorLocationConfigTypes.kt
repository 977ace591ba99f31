/*
 * Four outdoor detection modes: location change and driving, each with a debug variant.
 */
package com.draratia.peaceofmind.patient.util

enum class OutdoorLocationConfigTypes{
    DEBUG_LOCATION_CHANGE,
    LOCATION_CHANGE,
    DEBUG_DRIVING,
    DRIVING
}
