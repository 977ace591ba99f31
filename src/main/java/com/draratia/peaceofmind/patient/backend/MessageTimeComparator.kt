/*
 * Orders messages by ascending timeGenerated using compareValues, so sorting with it puts the
 * oldest first.
 */
package com.draratia.peaceofmind.patient.backend

import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase

class MessageTimeComparator<T> : Comparator<DataMessageBase>{

    override fun compare(a: DataMessageBase, b: DataMessageBase): Int =
        compareValues(a.timeGenerated, b.timeGenerated)
}
