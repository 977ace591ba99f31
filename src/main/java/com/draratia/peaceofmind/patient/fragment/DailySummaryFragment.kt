/*
 * Shows the patient's daily summaries on a calendar. After the view is created, initUI runs
 * makeCalendarByDate, which shows a progress spinner and loads summaries from the injected
 * repository in the view's lifecycle scope. It maps each summary to the date one day before it was
 * generated. If the map has entries, the calendar view gets it; if not, the calendar is hidden and
 * an empty-list message is shown. The binding exists only between onCreateView and onDestroyView,
 * so every UI step must run inside that window.
 */
package com.draratia.peaceofmind.patient.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.dailysummary.DailySummary
import com.draratia.peaceofmind.patient.dailysummary.DailySummaryPagingRepository
import com.draratia.peaceofmind.patient.databinding.FragmentDailySummaryBinding
import com.draratia.peaceofmind.patient.pages.DialogDailySummary
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.reportExceptionWithText
import com.draratia.peaceofmind.sharedlibrary.utils.toZonedDateTime
import com.draratia.peaceofmind.sharedlibrary.views.ProgressSpinner
import com.google.firebase.ktx.Firebase

import java.util.HashMap
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZonedDateTime

class DailySummaryFragment : Fragment(), KoinComponent {
    private val appLogger: AppLogger by inject()
    private val dailyRepo: DailySummaryPagingRepository by inject()

    private var _binding: FragmentDailySummaryBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because the backing field is null
     * then.
     */
    private val binding: FragmentDailySummaryBinding
        get() = _binding!!

    /**
     * One spinner is shared by the show call and all of the hide paths in makeCalendarByDate.
     */
    private val mProgressSpinner = ProgressSpinner()

    private val dialogDailySummary: DialogDailySummary by inject()

    // Called to create the content view for this Fragment
    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(
            inflater: LayoutInflater, viewGroup: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        _binding = FragmentDailySummaryBinding.inflate(inflater, viewGroup, false)

        val view = binding.root

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initUI()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Clearing the binding drops the reference to the destroyed view hierarchy. Any later
        // binding access fails fast instead of touching stale views.
        _binding = null
    }

    private fun initUI() {


            makeCalendarByDate()


    }



    private fun makeCalendarByDate() {
        // Keys keep the time of day, so only summaries with the exact same shifted timestamp
        // collide, and the later one overwrites the earlier. For example, a summary generated at
        // 08:00 is stored under 08:00 on the previous day.
        var summariesByDates = HashMap<LocalDateTime, DailySummary>()
        val activity = requireActivity()
        mProgressSpinner.showProgressSpinner(activity, R.string.fui_progress_dialog_loading)

        // The view lifecycle scope cancels this coroutine when the view is destroyed, so the UI
        // updates below do not run against a cleared binding.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                withContext(Dispatchers.Main) {
                    val dailySummaries = dailyRepo.getDailySummaries()
                    // A null timeGenerated throws here and lands in the generic Exception handler,
                    // which hides the spinner and reports the error.
                    for (summary in dailySummaries) {
                        // Each summary is keyed by the day before it was generated
                        val date: ZonedDateTime = summary.timeGenerated!!.toZonedDateTime()
                            .minusDays(1)

                        summariesByDates[date.toLocalDateTime()] = summary
                        appLogger.d(
                            this.LOG_TAG,
                            "We get daily summaries here and timeGenerated = ${date.toLocalDateTime().year}, ${date.toLocalDateTime().monthValue}, ${date.toLocalDateTime().dayOfMonth}"
                        )
                    }
                }

                mProgressSpinner.hideProgressSpinner()

                // The map is fully built before this check because the withContext block must
                // finish first.
                if (summariesByDates.isEmpty()) {
                    binding.customSummaryCalendarView.visibility = View.GONE

                    binding.calendarInfoTextView.text =
                            requireContext().getString(R.string.daily_summary_empty_list_text)
                } else {
                    binding.customSummaryCalendarView.visibility = View.VISIBLE
                    binding.customSummaryCalendarView.makeCalendar(summariesByDates)
                }

            } catch (e: CancellationException) {
                // This catch must stay ahead of the Exception catch, because CancellationException
                // is a subclass of Exception.
                appLogger.d(this.LOG_TAG, "Daily summary load cancelled!!")

                hideProgressSpinnerFromOtherScope()
            } catch (e: Exception) {
                // Any other failure leaves the calendar in its inflated state and only logs the
                // error through Firebase.
                mProgressSpinner.hideProgressSpinner()

                Firebase.reportExceptionWithText(
                    e,
                    "Exception when loading Daily summary ",
                    this.LOG_TAG
                )
            }
        }
    }

    // Hides the spinner through a fresh Main scope, usable once the loading coroutine is cancelled
    private fun hideProgressSpinnerFromOtherScope() {
        mProgressSpinner.hideProgressSpinner(CoroutineScope(Dispatchers.Main))
    }

    private fun showSummaryDialogBySelectedDay(message: DailySummary) {
        // Throws if the fragment is detached or hosted by an activity that is not an
        // AppCompatActivity.
        val activityCompat = context as AppCompatActivity

        val supportFragmentManager = activityCompat.supportFragmentManager

        dialogDailySummary.showSummaryDialog(supportFragmentManager, message)
    }

}
