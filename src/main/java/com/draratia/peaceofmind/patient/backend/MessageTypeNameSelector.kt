/*
 * Stateless function object that maps a message to the name of its messageType, which fits a
 * joinToString transform.
 */
package com.draratia.peaceofmind.patient.backend

import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase

private object MessageTypeNameSelector : (DataMessageBase)->CharSequence {
    override fun invoke(msg: DataMessageBase): CharSequence {
        return msg.messageType.name
    }
}
