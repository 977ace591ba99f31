/*
 * Function object whose invoke always returns false, a fixed Boolean answer.
 */
package com.draratia.peaceofmind.patient.activity

internal object AppBarDefaultFalse: () -> Boolean {
    override fun invoke(): Boolean {
        return false
    }

}
