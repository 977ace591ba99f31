/*
 * Builds one calendar cell for each LocalDate in a grid. Each cell is styled by whether it falls
 * in the current month, whether it is today, and whether eventDays holds a non-null DailySummary
 * for that day. The styling steps run in a fixed order, so later steps override earlier ones.
 * Tapping a cell either hands its summary to onClickCallback or shows a toast.
 */
package com.draratia.peaceofmind.patient.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.dailysummary.DailySummary
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.makeToast

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime

/**
 * Requires a non-null context, because the superclass call asserts it with !! and a null throws at
 * construction. eventDays may be null or reassigned, and getView reads it anew each time a cell is
 * built.
 */
class CalendarAdapter(context: Context?, days: ArrayList<LocalDate>, var eventDays:Map<LocalDateTime,DailySummary?>?,
    private val onClickCallback: ((DailySummary)->Unit)?)
    :ArrayAdapter<LocalDate>(context!!, R.layout.custom_calendar_day, days), KoinComponent {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val appLogger: AppLogger by inject()

    override fun getView(position:Int, view:View?, parent:ViewGroup):View{

        var textView:TextView? = null
        // A fresh cell is inflated on every call and the recycled view argument is ignored, so no
        // styling from another date carries over.
        var dayView = inflater.inflate(R.layout.custom_calendar_day, parent, false)

        textView = dayView?.findViewById(R.id.calendar_day_main_text)

        var dNow = LocalDateTime.now()
        val d = getItem(position)
        var date = d!!.dayOfMonth
        var month = d.monthValue
        var year = d.year

        appLogger.d(LOG_TAG, "CCDD: Date created values = [year] = $year, [month] = ${month+1}, [dayOfMonth] = $date")

        // Resets the typeface and text colour first, so the checks below start from a known base.
        textView?.setTypeface(null, Typeface.NORMAL)
        textView?.setTextColor(this.context.getColor(R.color.dialog_text_color)) //default color

        // Days outside the current month or year are greyed, so only the current month can get the
        // today highlight.
        if(month != dNow.monthValue || year != dNow.year){
            textView?.setTextColor(Color.GRAY)
        }else{
            if(date == dNow.dayOfMonth){
                textView?.setTextColor(this.context.getColor(R.color.standard_page_bkg))
                textView?.background = ContextCompat.getDrawable(this.context, R.drawable.custom_calendar_item_shape)
            }
        }

        // Keys match on year, month and day only, so an entry at any time of that day counts.
        // Entries with a null value are skipped and keep the earlier styling. If several keys fall
        // on the same day, the last one iterated wins. Because this runs after the today check,
        // the 15th with a summary, when today is the 15th, shows the event style.
        var actualEvent: DailySummary? = null
        eventDays?.forEach {
            if(it.key.year == year && it.key.monthValue == month && it.key.dayOfMonth == date){ //if event
                if(it.value != null){//if event has value
                    textView?.setTextColor(this.context.getColor(R.color.white))
                    textView?.background = ContextCompat.getDrawable(this.context, R.drawable.custom_calendar_shape_event_day)
                    actualEvent = it.value
                }
            }
        }


        // actualEvent is captured when the cell is built, so a later change to eventDays has no
        // effect until the cell is rebuilt. A tap with no summary or no callback shows the toast
        // instead.
        textView?.setOnClickListener(View.OnClickListener {
            if(actualEvent != null && onClickCallback != null){
                onClickCallback(actualEvent!!)
            }else{//call toast of no data available for the date clicked
                makeToast(context, context.getString(R.string.do_not_have_daily_summary_on_date_text), Toast.LENGTH_SHORT)
            }
        })

        textView?.text = date.toString()
        return dayView
    }

}
