/*
 * Extension helpers that turn a DataMessageBase's timestamps into LocalDateTime values, a minute
 * age and a Firestore index key.
 */
package com.draratia.peaceofmind.sharedlibrary.utils

import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import org.threeten.bp.Duration
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId

fun DataMessageBase.createIndexForFirestore(mMessageId: String): String {

  val timeSentZoneOffset = timeGenerated!!.toLocalDateTime().atZone( ZoneId.systemDefault() ).toInstant()
  // Nanos divided by 100000 give at most four digits, e.g. 123456789 gives 1234, so the key reads
  // millis.1234 followed by the id's first eight characters; shorter ids throw.
  return "${timeSentZoneOffset.toEpochMilli()}.%04d".format(timeSentZoneOffset.nano / 100000) + ".${mMessageId.substring(0,8)}"
}

fun DataMessageBase.getMinutesElapsedSinceMessageSent(): Long =
  Duration.between(timeGenerated!!.toLocalDateTime(), LocalDateTime.now()).toMinutes()

fun DataMessageBase.timeGeneratedAsDateTime() : LocalDateTime =
  timeGenerated!!.toLocalDateTime()

fun DataMessageBase.timeSentAsDateTime() : LocalDateTime? =
  timeSent?.toLocalDateTime()
