/*
 * Has no fields, so only its type carries meaning to a receiver.
 */
package com.draratia.peaceofmind.patient.coreservice

class EventOnExitRequested
