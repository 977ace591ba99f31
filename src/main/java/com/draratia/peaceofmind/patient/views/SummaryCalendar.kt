/*
 * Shows a month grid of daily summaries, with arrows to move between months, and opens a summary
 * dialog when a day is tapped. makeCalendar splits the incoming summaries into per-month groups
 * held in mAllSummariesList, sets the selected year, month and day to now, and fills the grid for
 * the current month. The arrow listeners step selectedMonth and selectedYear, pick the matching
 * group or a one-entry placeholder, and pass it to updateCalendar, which rebuilds the grid and
 * title. Each arrow is shown or hidden by comparing the selection with the first or last group.
 * The layout is inflated on first attach, so makeCalendar must run after attachment because it
 * dereferences the binding.
 */
package com.draratia.peaceofmind.patient.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import com.draratia.peaceofmind.patient.adapters.CalendarAdapter
import com.draratia.peaceofmind.patient.dailysummary.DailySummary
import com.draratia.peaceofmind.patient.databinding.SummaryCalendarLayoutBinding
import com.draratia.peaceofmind.patient.pages.DialogDailySummary
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import java.util.SortedMap
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.Month
import org.threeten.bp.Year
import org.threeten.bp.format.TextStyle
import org.threeten.bp.temporal.WeekFields

class SummaryCalendar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), KoinComponent {

    /**
     * Both dependencies come from Koin and are resolved lazily on first use.
     */
    private val dialogDailySummary: DialogDailySummary by inject()
    private val appLogger: AppLogger by inject()
    /**
     * Null until the view is first attached; methods that use !! on it must run after that.
     */
    private var binding: SummaryCalendarLayoutBinding? = null
    /**
     * One map per calendar month that has summaries, in chronological order because it is built
     * from a sorted map. Every key in one map shares the same year and month. Entries are only
     * ever appended here.
     */
    private var mAllSummariesList = mutableListOf<MutableMap<LocalDateTime,  DailySummary?>>()
    /**
     * The month number (1 to 12) currently shown; this and the two fields below stay null until
     * makeCalendar runs, and the arrow handlers and visibility checks dereference them with !!.
     */
    private var selectedMonth: Int? = null
    private var selectedDay: Int? = null
    private var selectedYear: Int? = null


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The null check stops a later reattach from inflating a second copy of the layout into
        // this frame.
        if (binding == null) setupViews()
    }

    private fun setupViews() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        binding = SummaryCalendarLayoutBinding.inflate(inflater, this, true)
        makeHeadersBasedOnLocale()
    }

    /**
     * Get a map of dailysummaries, organize by months, and display all days of the current month.
     */
    fun makeCalendar(events: MutableMap<LocalDateTime,  DailySummary>) {

        val calendar = LocalDateTime.now()
        // Builds the month groups before the arrow checks below, which read the first and last
        // group and would throw on an empty list.
        this.divideAllDatByMonths(events.toSortedMap())
        val dateList: ArrayList<LocalDate> = ArrayList()
        // First day of the current month; stepping back by the leading cell count gives the date
        // in the grid's top-left cell.
        var sdf = LocalDate.of(calendar.year, calendar.monthValue, 1)
        val monthBeginningCell = calculateBeginningCellCountByLocale(sdf)
        var dateCell = sdf.minusDays(monthBeginningCell.toLong())
        selectedYear = calendar.year
        selectedMonth = calendar.monthValue
        selectedDay = calendar.dayOfMonth
        val currentMonth = calendar.month

        // Base Arrows visibility on the current month shown, and if summaries exist for next or next months
        val maxDaysForCurrMonth = currentMonth.length(Year.isLeap(selectedYear!!.toLong()))
        checkForLeftArrowVisibility()
        checkForRightArrowVisibility()
        setArrowsClickListeners()

        // Grab days returned from the dates chosen and use them to populate the months days
        while (dateList.size < maxDaysForCurrMonth + monthBeginningCell) {
            dateList.add(dateCell)
            dateCell = dateCell.plusDays(1)
        }

        // The adapter receives the latest month group in mAllSummariesList, while the dates are
        // those of the current month.
        val gAdapter = CalendarAdapter(
            context, dateList, mAllSummariesList.last(), this::itemClickForPosition
        )
        binding!!.calendarGrid.adapter = gAdapter
        val monthDisplayText = calendar.month.name
        makeCalendarTitle(monthDisplayText)
    }

    /**
     * Calculate beginning of calendar counts based on locale. If sunday is 1st day of week, start at the correct place
     * for rest of days in month.
     */
    private fun calculateBeginningCellCountByLocale(calendar: LocalDate): Int {

        // With a Sunday start, ISO values (Monday 1 to Sunday 7) map Sunday to 0 and the other
        // days to themselves, so a month starting on Wednesday gets 3 leading cells for Sunday to
        // Tuesday. With a Monday start the enum ordinal (Monday 0) is used, so the same Wednesday
        // gives 2.
        return if (isWeekStartingFromSunday()) {
            if (calendar.dayOfWeek.value == 7) 0 else calendar.dayOfWeek.value
        } else {
            calendar.dayOfWeek.ordinal
        }
    }

    /**
     * Header of calendar, starting from the locale's first day of week
     */
    private fun makeHeadersBasedOnLocale() {
        // DayOfWeek.values() runs Monday to Sunday; for Sunday-first locales Sunday is copied to
        // the front and the trailing Sunday dropped, giving Sunday to Saturday.
        val week = DayOfWeek.values().toMutableList()
        if (isWeekStartingFromSunday()) {
            week.add(0, week.last())
            week.removeAt(week.lastIndex)
        }
        var n = 0
        val l = binding!!.calendarHeader
        // n advances only for TextView children, so other child views in the header don't shift
        // the labels.
        l.children.forEach {
            if (it is TextView) {
                it.text = week[n].getDisplayName(TextStyle.SHORT, resources.configuration.locales[0])
                n++
            }
        }
    }

    /**
     * Reads the first locale in the configuration, the same one used for the header names, so
     * headers and leading cells agree.
     */
    private fun isWeekStartingFromSunday() = WeekFields.of(resources.configuration.locales[0]).firstDayOfWeek == DayOfWeek.SUNDAY

    private fun setArrowsClickListeners() {

        binding?.calendarPrevButton?.setOnClickListener {
            var monthLookup = selectedMonth!! - 1
            // Moving back from January wraps to December of the previous year.
            if (monthLookup == 0) {
                selectedYear = selectedYear!! - 1
                selectedMonth = 12
            } else {
                selectedYear = selectedYear
                selectedMonth = monthLookup
            }

            // Any key matching the new month identifies its group, since each group holds a single
            // month.
            val summaryMap = mAllSummariesList.find {
                it.keys.any {
                    it.monthValue == selectedMonth && it.year == selectedYear }
            }
            // When no summaries exist for that month, a single key on the 1st mapped to null still
            // lets updateCalendar read the year and month from it.
            val placeHolderMap = mutableMapOf(LocalDateTime.of(selectedYear!!, Month.of(selectedMonth!!), 1, 1, 1) to null)
            when {
                summaryMap != null -> updateCalendar(summaryMap)
                else -> updateCalendar(placeHolderMap)
            }
            appLogger.d(LOG_TAG, "previous button was selected summarymap = $summaryMap")
        }

        binding?.calendarNextButton?.setOnClickListener {
            var monthLookup = selectedMonth!! + 1
            // Moving past December wraps to January of the next year.
            if (monthLookup > 12) {
                selectedYear = selectedYear!! + 1
                selectedMonth = 1
            } else {
                selectedYear = selectedYear
                selectedMonth = monthLookup
            }

            val placeHolderMap = mutableMapOf(LocalDateTime.of(selectedYear!!, Month.of(selectedMonth!!), 1, 1, 1) to null)
            val summaryMap = mAllSummariesList.find {
                it.keys.any {
                    it.monthValue == selectedMonth && it.year == selectedYear }
            }
            when {
                summaryMap != null ->  updateCalendar(summaryMap)
                else ->  updateCalendar(placeHolderMap)
            }
            appLogger.d(LOG_TAG, "next button was selected summarymap = $summaryMap")
        }
    }

    /**
     * update calendar with values passed (coming from an arrow click event)
     */
    private fun updateCalendar(events: Map<LocalDateTime, DailySummary?>) {

        appLogger.d(LOG_TAG,"Updating calendar by selected values")
        val sortedEvents = events.toSortedMap()
        val dateList: ArrayList<LocalDate> = ArrayList()
        // Year and month come from the last key; each map passed here holds one month, so any key
        // would give the same values.
        var year = sortedEvents.keys.last().year
        var month = sortedEvents.keys.last().monthValue
        val sdf = LocalDate.of(year, month, 1)
        val monthBeginningCell = calculateBeginningCellCountByLocale(sdf)
        var dateCell = sdf.minusDays(monthBeginningCell.toLong())

        // Base Arrows visibility on the current month shown, and if summaries exist for next or next months
        checkForLeftArrowVisibility()
        checkForRightArrowVisibility()

        // Grab days returned from the dates chosen and use them to populate the months days
        while (dateList.size < sortedEvents.lastKey().month.length(Year.isLeap(sortedEvents.lastKey().year.toLong())) + monthBeginningCell) {
            dateList.add(dateCell)
            dateCell = dateCell.plusDays(1)
        }

        val gAdapter = CalendarAdapter(
            context, dateList, sortedEvents, this::itemClickForPosition
        )
        binding!!.calendarGrid.adapter = gAdapter
        val monthDisplayText = sortedEvents.lastKey().month.name
        makeCalendarTitle(monthDisplayText)
    }

    private fun divideAllDatByMonths(sortedEvents: SortedMap<LocalDateTime, out DailySummary?>)  {
        // firstKey throws NoSuchElementException on an empty map, so the events passed to
        // makeCalendar must hold at least one entry.
        var month = sortedEvents.firstKey().monthValue
        var year = sortedEvents.firstKey().year
        var monthlyMap = HashMap<LocalDateTime, DailySummary?>()
        // Because keys arrive sorted, a change of year or month starts a new group and the
        // finished group is appended; the year branch also resets the month so later comparisons
        // use the new group's month.
        for ((k,v) in sortedEvents) {
            when {
                k.year == year && k.monthValue == month -> monthlyMap.put(k, v)
                k.year != year -> {
                    year = k.year
                    month = k.monthValue
                    mAllSummariesList.add(monthlyMap)
                    appLogger.d(LOG_TAG,"DDSC: mAllmap year = $mAllSummariesList")
                    monthlyMap = HashMap()
                    monthlyMap.put(k, v)
                }
                k.monthValue != month -> {
                    month = k.monthValue
                    mAllSummariesList.add(monthlyMap)
                    appLogger.d(LOG_TAG,"DDSC: mAllmap month = $mAllSummariesList")
                    monthlyMap = HashMap()
                    monthlyMap.put(k, v)
                }
            }
            appLogger.d(LOG_TAG,"DDSC: mAllmap = $mAllSummariesList")
        }
        // The group still being filled when the loop ends is appended here, since the loop only
        // appends a group when the next month begins.
        if (monthlyMap.isNotEmpty()) {
            mAllSummariesList.add(monthlyMap)
            monthlyMap = HashMap()
        }

    }

    /**
     * Display header displaying current month and year user is working on.
     */
    private fun makeCalendarTitle(selMonth: String) {
        // Takes the first three letters of the uppercase English enum name, so SEPTEMBER becomes
        // SEP followed by selectedYear.
        val headerDateTitle = selMonth.take(3) + " " + selectedYear
        binding?.dateDisplayDate?.text = headerDateTitle
    }

    private fun checkForLeftArrowVisibility() {
        // Each group's keys share one year and month, so the unordered HashMap's first key is
        // enough to find the earliest month with data; the previous arrow shows only while the
        // selection is later than that month.
        val firstdate = mAllSummariesList.first()
        val firstYear = firstdate.keys.first().year
        val firstMonth = firstdate.keys.first().monthValue
        when {
            selectedYear!! > firstYear -> binding?.calendarPrevButton?.visibility = View.VISIBLE
            selectedYear == firstYear && selectedMonth!! > firstMonth -> binding?.calendarPrevButton?.visibility = View.VISIBLE
            else -> binding?.calendarPrevButton?.visibility = View.INVISIBLE
        }
    }

    private fun checkForRightArrowVisibility() {
        // The next arrow shows while the selection is before the latest month with data; the third
        // branch also shows it when today is the first of the month and the selected month number
        // equals the last group's, without comparing years.
        val firstdate = mAllSummariesList.last()
        val lastYear = firstdate.keys.last().year
        val lastMonth = firstdate.keys.last().monthValue
        when {
            selectedYear!! < lastYear -> binding?.calendarNextButton?.visibility = View.VISIBLE
            selectedYear == lastYear && selectedMonth!! < lastMonth -> binding?.calendarNextButton?.visibility = View.VISIBLE
            selectedMonth!! == lastMonth && LocalDateTime.now().dayOfMonth == 1 -> binding?.calendarNextButton?.visibility = View.VISIBLE
            else -> binding?.calendarNextButton?.visibility = View.INVISIBLE
        }
    }


    internal fun itemClickForPosition(dailySummary: DailySummary) {
        // The view's context must itself be an AppCompatActivity, otherwise this cast throws
        // ClassCastException; the tapped summary arrives through the adapter's click callback.
        val summaryFragmentManager = (this.context as AppCompatActivity).supportFragmentManager
        dialogDailySummary.showSummaryDialog(summaryFragmentManager, dailySummary)
    }
}
