/*
 * Wraps one read-only Boolean, fixed at construction, as the started property.
 */
package com.draratia.peaceofmind.patient.coreservice

class EventServiceStarted(val started: Boolean)
