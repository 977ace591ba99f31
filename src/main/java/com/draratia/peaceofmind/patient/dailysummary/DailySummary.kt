package com.draratia.peaceofmind.patient.dailysummary

import com.google.firebase.Timestamp

import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

/**
 * Model of a daily summary.
 *
 * @param timeGenerated Time that the summary was created.
 * @param minutesAwayFromHome Duration in minutes that the user was away from home.
 * @param minutesInVehicle Duration in minutes the user spent inside a vehicle.
 * @param minutesScreenTime Time in minutes the user's phone screen was on.
 * @param fitnessStepTotalCount Total step count for the day.
 * @param fitnessRatioTodayStepsToLast30Days Ratio of steps today to steps of last 30 days.
 * @param fitnessStepHistoryByHour List of step count divided by hour.
 */
class DailySummary(
    var timeGenerated: Timestamp?,
    val minutesAwayFromHome: Long?,
    val minutesInVehicle: Long?,
    val minutesScreenTime: Long?,
    val fitnessStepTotalCount: Long?,
    val fitnessRatioTodayStepsToLast30Days: Double?,
    val fitnessStepHistoryByHour: List<Int>?
) {

    /**
     * Expects an ISO local date ID, year-month-day with zero padding; other input throws
     * DateTimeParseException rather than returning null.
     */
    fun convertDocumentIDToDate(documentID: String): LocalDate? {
        val formatter = DateTimeFormatter.ISO_LOCAL_DATE
        return LocalDate.parse(documentID, formatter)
    }

    fun getWeekDayFromLocalDate(localDate: LocalDate?): DayOfWeek? {
        // A null date yields null instead of throwing.
        return localDate?.dayOfWeek
    }
}
