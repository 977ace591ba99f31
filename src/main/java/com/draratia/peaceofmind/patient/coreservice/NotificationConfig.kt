/*
 * Two states, ACTIVE and PAUSED, with ordinals 0 and 1 in that order.
 */
package com.draratia.peaceofmind.patient.coreservice

enum class NotificationConfig {
    ACTIVE,
    PAUSED
}
