/*
 * Formats threetenbp dates and times in locale-driven styles, parses fixed-pattern date strings,
 * and turns time gaps and recent dates into localized text from string resources. Each formatting
 * method builds its formatter per call, differing only in style and in whether the value carries a
 * zone; the top-level extensions at the end forward to the object.
 */
package com.draratia.peaceofmind.sharedlibrary.utils

import android.content.Context
import com.draratia.peaceofmind.sharedlibrary.R
import org.threeten.bp.Duration
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle

object AppDateTimeUtils {
    /**
     * Used only by toLocaleDate: hyphen-separated year, two-digit month and two-digit day.
     */
    private const val DATE_PATTERN = "yyyy-MM-dd"

    /**
     * The system default zone is attached first because the LONG localized time style includes a
     * zone name, which a bare LocalDateTime cannot supply.
     */
    fun toLongTimeString(time: LocalDateTime): String {
        return time.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.LONG)).toString()
    }

    fun toMediumDateTimeString(time: LocalDateTime): String {
        return time.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)).toString()
    }

    fun toMediumDateTimeString(time: ZonedDateTime): String {
        return time.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)).toString()
    }

    fun toMediumTimeString(time: LocalDateTime): String {
        return time.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM)).toString()
    }

    fun toMediumDateString(time: LocalDateTime): String {
        return time.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)).toString()
    }

    fun toShortDateTimeString(time: LocalDateTime): String {
        return time.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)).toString()
    }

    fun toShortDateTimeString(time: ZonedDateTime): String {
        return time.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)).toString()
    }

    fun toShortTimeString(time: LocalDateTime): String {
        return time.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)).toString()
    }

    fun toShortDateString(time: LocalDateTime): String {
        return time.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)).toString()
    }

    /**
     * Throws DateTimeParseException when the text does not match DATE_PATTERN.
     */
    fun toLocaleDate(dateStr: String): LocalDate {
        val formatter = DateTimeFormatter.ofPattern(DATE_PATTERN)
        val date = LocalDate.parse(dateStr, formatter)
        return date
    }

    /**
     * Converts the Long through toTimeStamp, then reuses the ZonedDateTime SHORT overload.
     */
    fun Long.toShortDateTimeString(): String {
        return toShortDateTimeString(toTimeStamp(this).toZonedDateTime())
    }

    /**
     * Reports only the largest unit with a positive whole count, truncating the rest: 90 minutes
     * gives toDays 0 and toHours 1, so the hours string gets "1". Gaps under a minute, and any gap
     * where prevTime is later than currentTime, fall to seconds; -5000 ms yields "-5".
     */
    fun calculateTimeDuration(context: Context, prevTime: LocalDateTime,
                              currentTime: LocalDateTime): String {
        val duration = Duration.between(prevTime, currentTime)
        return when {
            duration.toDays() > 0 -> {
                context.getString(R.string.days, (duration.toDays()).toString())
            }
            duration.toHours() > 0 -> {
                context.getString(R.string.hours, (duration.toHours()).toString())
            }
            duration.toMinutes() > 0 -> {
                context.getString(R.string.minutes, (duration.toMinutes()).toString())
            }
            else -> {
                context.getString(R.string.seconds, (duration.toMillis()/1000).toString())
            }
        }
    }

    /**
     * Compares against today's date read once per call. If today is Friday, the previous Monday is
     * four days back and shows as "Monday", while eight days back, or any future date, gets a
     * localized date whose style showLongDate picks.
     */
    fun LocalDate.makeDateAsForDisplayString(context: Context, showLongDate: Boolean = false): String {
        val date = LocalDate.now()
        return when (this) {
            date -> {
                context.getString(R.string.today_text)
            }
            date.minusDays(1) -> {
                context.getString(R.string.yesterday_text)
            }
            in date.minusDays(6)..date.minusDays(2) -> {
                // Day of week name, e.g. "Monday"
                DateTimeFormatter.ofPattern("EEEE").format(this)
            }
            else -> {
                this.format(DateTimeFormatter.ofLocalizedDate(if (showLongDate) FormatStyle.FULL else FormatStyle.MEDIUM))

            }
        }
    }
}

/**
 * Lets LocalDateTime values be formatted without naming AppDateTimeUtils.
 */
fun LocalDateTime.toMediumDateTimeString(): String = AppDateTimeUtils.toMediumDateTimeString(this)

fun LocalDateTime.toShortTimeString(): String = AppDateTimeUtils.toShortTimeString(this)
