package com.draratia.peaceofmind.patient.pages

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.chart.PatientBarChart
import com.draratia.peaceofmind.patient.dailysummary.DailySummary
import com.draratia.peaceofmind.sharedlibrary.utils.AppDateTimeUtils
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.toLocalDateTime
import com.google.gson.Gson
import org.koin.core.component.KoinComponent
import org.koin.java.KoinJavaComponent
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Shows one DailySummary at a time; the companion tracks the dialog on screen so a newer summary
 * replaces the older one. The default and the saved summary let the system re-create the dialog
 * after a rotation or a process restore.
 */
class DialogDailySummary(private val appLogger: AppLogger = KoinJavaComponent.get(AppLogger::class.java)) : DialogFragment(), KoinComponent {

    private var mSummaryMessage: DailySummary? = null
    private lateinit var mDialogView: View
    private lateinit var mViewHolder: ViewHolder

    companion object {
        private const val SAVED_SUMMARY = "summary"
        var currentDialog: DialogFragment? = null
        fun closeLastDialog() {
            // A detached dialog is not dismissed, but the reference is cleared either way so it is
            // never reused.
            currentDialog?.takeIf { !it.isDetached }?.dismiss()
            currentDialog = null
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A re-created dialog reads its summary back and is the one on screen.
        savedInstanceState?.getString(SAVED_SUMMARY)?.let {
            mSummaryMessage = Gson().fromJson(it, DailySummary::class.java)
            currentDialog = this
        }
        val inflater = requireActivity().layoutInflater
        // With a null parent the root's layout_* attributes are ignored; the AlertDialog supplies
        // the container.
        mDialogView = inflater.inflate(R.layout.dialog_daily_summary, null, false)
        mViewHolder = ViewHolder(mDialogView)

        val builder = AlertDialog.Builder(activity as Context?, R.style.DailySummaryTheme)

        builder
            .setView(mDialogView)

        // This must run after mViewHolder is assigned, since it reads the lateinit views.
        setDialogUI()

        return builder.create()
    }

    inner class ViewHolder(dialogRoot: View) {
        /**
         * The root is the inflated dialog layout; every lookup below reads from it.
         */
        internal val dateTextView: TextView = dialogRoot!!.findViewById(R.id.daily_summary_dialog_main_date_text)
        internal val totalStepCount: TextView = dialogRoot.findViewById(R.id.summary_step_count)
        internal val stepRatioText: TextView = dialogRoot.findViewById(R.id.summary_activity_percent)
        internal val minutesAwayFromHome: TextView = dialogRoot.findViewById(R.id.summary_outside_spent_time)
        internal val minutesInVehicle: TextView = dialogRoot.findViewById(R.id.summary_vehicle_time_text)
        internal val screenTimeSpent: TextView = dialogRoot.findViewById(R.id.summary_screen_time_text)
        internal val patientBarChart: PatientBarChart = dialogRoot.findViewById(R.id.summary_24_hour_chart)
        internal val dialogCloseButton: Button = dialogRoot.findViewById(R.id.daily_detail_close)
        internal val stepRatioImage: ImageView = dialogRoot.findViewById(R.id.summary_fitness_arrow)
    }

    private fun setDialogUI() {
        mViewHolder.dialogCloseButton.setOnClickListener {
            // Dismisses whichever dialog was shown last, which is this one unless another summary
            // replaced it.
            currentDialog?.dismiss()
        }

        // set the date text
        mViewHolder.dateTextView.text = AppDateTimeUtils.toShortDateString(mSummaryMessage?.timeGenerated!!.toLocalDateTime().minusDays(1))
        // get and set the step count
        mViewHolder.totalStepCount.text = mSummaryMessage?.fitnessStepTotalCount.toString()
        // get and set the step average ratio text
        mViewHolder.stepRatioText.text = setStepsTodayToWeeklyRatioText(ratio = mSummaryMessage?.fitnessRatioTodayStepsToLast30Days)
        // get and set the minutes spent texts
        mViewHolder.minutesAwayFromHome.text = setOutsideSpentTimeText(time = mSummaryMessage?.minutesAwayFromHome)
        mViewHolder.minutesInVehicle.text = setMinutesInVehicleText(time = mSummaryMessage?.minutesInVehicle)
        mViewHolder.screenTimeSpent.text = setScreenTimeSpentText(minutesScreenTime = mSummaryMessage?.minutesScreenTime)
        // set the hourly step count chart
        mViewHolder.patientBarChart.showHourlyStepsBarChart(mSummaryMessage?.fitnessStepHistoryByHour)
        // get and set the step average ratio image
        mViewHolder.stepRatioImage.setImageDrawable(setStepsTodayToWeeklyRatioImage(mSummaryMessage?.fitnessRatioTodayStepsToLast30Days))
    }

    /**
     * The window exists only once the dialog is created, so the background is cleared here and
     * only the layout's own background shows.
     */
    override fun onStart() {
        super.onStart()
        // Make the background of the dialog window transparent
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(SAVED_SUMMARY, Gson().toJson(mSummaryMessage))
    }

    override fun onDestroy() {
        super.onDestroy()
        if (currentDialog === this) {
            currentDialog = null
        }
    }

    /**
     * Example: a 1080x2400 display gives (1080, 2280).
     */
    private fun setDialogHeight(): Pair<Int, Int> {
        val screenWidth = getScreenWidth()
        val screenHeight = getScreenHeight()

        return Pair(screenWidth, (screenHeight * 0.95).toInt())
    }

    private fun getScreenHeight(): Int = requireContext().resources.displayMetrics.heightPixels

    private fun getScreenWidth(): Int = requireContext().resources.displayMetrics.widthPixels

    /**
     * The message must be set before show(), because onCreateDialog fills the views from it and
     * throws if its timeGenerated is null.
     */
    fun showSummaryDialog(fm: FragmentManager, message: DailySummary) {
        appLogger.d(LOG_TAG, "Showing dailySummaryDialog dialog for the date =  ${message.timeGenerated}")

        // Close the last dialog if it is open
        closeLastDialog()
        // This must come after closeLastDialog(), which would otherwise dismiss and clear this
        // instance.
        currentDialog = this

        // Set the dialog data
        mSummaryMessage = message

        // Show the dialog
        super.show(fm, "dialogDailySummary")
    }

    /**
     * Take the number of minutes and combine it with the explanation text
     *
     * @param[time] number of minutes
     *
     * @return[SpannedString] the minutes and explanation text
     */
    private fun setOutsideSpentTimeText(time: Long?): SpannedString {
        val sb = SpannableStringBuilder()
        // A span object is attached to one builder only, so each builder gets its own.
        val bss = StyleSpan(Typeface.BOLD)

        // Start the bold styles
        val start: Int = sb.length
        // put the time in bold
        time?.let { sb.append("$it ") } ?: sb.append("0 ")
        // stop the bolding
        sb.setSpan(bss, start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // add the regular text
        sb.append(requireContext().getString(R.string.outside_spent_time_text))

        // Example: 45 gives "45 " in bold, then the plain text. SPAN_EXCLUSIVE_EXCLUSIVE keeps the
        // appended text from growing the bold range. Null shows as "0 ".
        return SpannedString(sb)
    }

    /**
     * Take the number of minutes and combine it with the explanation text
     *
     * @param[time] number of minutes
     *
     * @return[SpannedString] the minutes and explanation text
     */
    private fun setMinutesInVehicleText(time: Long?): SpannedString {
        val sb = SpannableStringBuilder()
        val bss = StyleSpan(Typeface.BOLD)

        // Start the bold styles
        val start: Int = sb.length
        // put the time in bold
        time?.let { sb.append("$it ") } ?: sb.append("0 ")
        // stop the bolding
        sb.setSpan(bss, start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // add the regular text
        sb.append(requireContext().getString(R.string.minutes_in_vehicle_text))

        return SpannedString(sb)
    }

    /**
     * Take the screen time on and combine it with the explanation text
     *
     * @param[minutesScreenTime] screen on time
     *
     * @return[SpannedString] the minutes and explanation text
     */
    private fun setScreenTimeSpentText(minutesScreenTime: Long?): SpannedString {
        val sb = SpannableStringBuilder()
        val bss = StyleSpan(Typeface.BOLD)

        // Start the bold styles
        val start: Int = sb.length
        // put the time in bold
        minutesScreenTime?.let { sb.append("$it ") } ?: sb.append("0 ")
        // stop the bolding
        sb.setSpan(bss, start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // add the regular text
        sb.append(requireContext().getString(R.string.minutes_in_screen_text))

        return SpannedString(sb)
    }

    /**
     * @param[ratio] ratio between today's step count and the step count of the last 30 days
     *
     * @return[Drawable] up arrow if above 1, down arrow if below 1, left-right arrow otherwise
     */
    private fun setStepsTodayToWeeklyRatioImage(ratio: Double?): Drawable {
        // Null, exactly 1.0 and NaN all fail both comparisons or hit the first case, so they get
        // the double arrow.
        @DrawableRes val imageResource: Int = when {
            ratio == null -> R.drawable.ic_double_arrow
            // if ratio is > 1 we are going up and
            // if it is < 1 then going down
            ratio > 1.0 -> R.drawable.ic_up_arrow
            ratio < 1.0 -> R.drawable.ic_down_arrow
            else -> R.drawable.ic_double_arrow
        }

        // Throws if the drawable cannot be loaded.
        return ContextCompat.getDrawable(requireContext(), imageResource)!!
    }

    /**
     * @param[ratio] ratio between today's step count and the step count of the last 30 days
     *
     * @return[String] string for more, fewer, or similar steps today
     */
    private fun setStepsTodayToWeeklyRatioText(ratio: Double?): String {
        // if not set then return similar
        if (ratio == null) {
            // A missing ratio is shown the same as a ratio of exactly 1.
            return requireContext().getString(R.string.similar)
        }

        // return an "altered" ratio based off 1 (meaning the numbers are the same)
        val altered = abs(ratio - 1) * 100

        appLogger.i(LOG_TAG, "ratio is: $ratio, altered is: $altered")

        // Ratios within 0.005 of 1 round to "0" but still use the less or more text, for example
        // 0.996 gives "0" less. NaN falls to the similar case, so roundToInt never sees it.
        val text: String = when {
            // we are below the ratio
            // example: 0.7 -> .3 -> 30% less
            ratio < 1.0 -> requireContext().getString(R.string.weekly_average_less, altered.roundToInt().toString())
            // we are above the ratio
            // example: 3.4 -> 2.4 -> 240% more
            ratio > 1.0 -> requireContext().getString(R.string.weekly_average_more, altered.roundToInt().toString())
            // the ratio is exactly 1
            else -> requireContext().getString(R.string.similar)
        }

        return text
    }
}
