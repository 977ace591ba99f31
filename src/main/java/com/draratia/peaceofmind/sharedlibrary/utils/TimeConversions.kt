/*
 * Every path between LocalDateTime and Timestamp runs through ZonedDateTime in the system zone,
 * and Timestamp seconds and nanoseconds map one to one onto Instant fields. Each @JvmName wrapper
 * gives the same conversion as a plain static call.
 */
package com.draratia.peaceofmind.sharedlibrary.utils

import com.google.firebase.Timestamp
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

/**
 * Conversions between Firestore Timestamps, epoch milliseconds and ThreeTen date-times. Local
 * date-times are read in the device's default zone.
 */

fun Timestamp.toZonedDateTime(): ZonedDateTime =
    Instant.ofEpochSecond(seconds, nanoseconds.toLong()).atZone(ZoneId.systemDefault())

fun Timestamp.toLocalDateTime(): LocalDateTime = toZonedDateTime().toLocalDateTime()

@JvmName("localDateTimeOf")
fun toLocalDateTime(timestamp: Timestamp): LocalDateTime = timestamp.toLocalDateTime()

fun ZonedDateTime.toTimestamp(): Timestamp = Timestamp(toEpochSecond(), nano)

@JvmName("timestampOf")
fun toTimestamp(zonedDateTime: ZonedDateTime): Timestamp = zonedDateTime.toTimestamp()

/**
 * A local time inside a daylight-saving gap is moved forward, and in an overlap the earlier offset
 * wins.
 */
fun LocalDateTime.toTimestampAtZone(): Timestamp = atZone(ZoneId.systemDefault()).toTimestamp()

fun LocalDateTime.toEpochMillisDefaultZone(): Long = atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

/**
 * Epoch milliseconds to a Timestamp.
 */
fun Long.toTimeStamp(): Timestamp =
    Timestamp(Math.floorDiv(this, 1000L), (Math.floorMod(this, 1000L) * 1_000_000L).toInt())

/**
 * Flooring keeps negative input valid: -1 ms becomes seconds -1 and nanos 999_000_000.
 */
@JvmName("timeStampOf")
fun toTimeStamp(epochMillis: Long): Timestamp = epochMillis.toTimeStamp()
