/*
 * Holds one step count paired with a distance in whole meters.
 */
package com.draratia.peaceofmind.patient.util

data class StepAndDistance(val stepCount: Int, val distanceMeters: Int)
