/*
 * Holds step-count and distance-in-meters histories as two separate integer lists.
 */
package com.draratia.peaceofmind.patient.util

data class StepAndDistanceHistory(val stepCountHistory: List<Int>, val distanceMetersHistory: List<Int>)
