package com.draratia.peaceofmind.sharedlibrary.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draratia.peaceofmind.sharedlibrary.R
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.toLocalDateTime
import com.draratia.peaceofmind.sharedlibrary.utils.toMediumDateTimeString
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The adapter class for the RecyclerView, contains the sent messages.
 */
class SentMessageRecyclerAdapter(val onClickCallback: ((DataMessageBase) -> Unit)?) :
    RecyclerView.Adapter<SentMessageRecyclerAdapter.MessageViewHolder>(),KoinComponent {

    /**
     * A null filter shows everything, and a type missing from the map also shows; only an explicit
     * false hides a type.
     */
    private var mMessageFilter: HashMap<MessageType, Boolean>? = null
    /**
     * This must be set through addMessageCountChangeListener before any add, set, clear or filter
     * call, since filterMessages invokes it every time.
     */
    private lateinit var messageCountChangeListener : (Int ,Int) -> Unit

    private val appLogger: AppLogger by inject()

    /**
     * messagesList holds every message; filteredMessageList is what is shown, and adapter
     * positions index into it.
     */
    val messagesList: MutableList<DataMessageBase> = ArrayList()
    val filteredMessageList : MutableList<DataMessageBase> = ArrayList()

    inner class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        var mMainTextView : TextView = itemView.findViewById(R.id.message_text_main)
        var mTimeGenerated : TextView = itemView.findViewById(R.id.time_generated)
        var mTimeSent : TextView = itemView.findViewById(R.id.time_sent)
        var mTimeTitle: TextView = itemView.findViewById(R.id.message_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.meassege_item_view,parent,false)
        val holder = MessageViewHolder(itemView)
        itemView.setOnLongClickListener { _ ->
            onClickCallback?.let { callback ->
                appLogger.d(LOG_TAG, "Adapter clicked at position ${holder.bindingAdapterPosition}")
                // Uses the filtered list because bindingAdapterPosition refers to displayed rows.
                filteredMessageList.getOrNull(holder.bindingAdapterPosition)?.let(callback)
            }
            true
        }
        return holder
    }

    override fun getItemCount(): Int {
        appLogger.d(LOG_TAG, "MessageDebug: getItemCount count is ${messagesList.size} filtered messages ${filteredMessageList.size}")
        return filteredMessageList.size
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val message = filteredMessageList[position]

        val fullMessage = message.toString()
        // Relies on the toString form "Title{fields, timeGenerated=...}": "Ping{id=3,
        // timeGenerated=...}" gives title "Ping" and body "id=3".
        val messageTitle = fullMessage.substringBefore("{")
        // Without "{" or ", timeGenerated" the body falls back to the whole string.
        val messageBody = fullMessage.substringAfter("{").substringBefore(", timeGenerated", fullMessage)
        appLogger.d(LOG_TAG, "FullMessage: $fullMessage")
        appLogger.d(LOG_TAG, "MessageTitle: $messageTitle")
        appLogger.d(LOG_TAG, "Message body: $messageBody")
        holder.mTimeTitle.text = messageTitle
        holder.mMainTextView.text = messageBody
        // Both timestamps must be non-null; the !! throws otherwise.
        holder.mTimeGenerated.text = message.timeGenerated!!.toLocalDateTime().toMediumDateTimeString()
        holder.mTimeSent.text = message.timeSent!!.toLocalDateTime().toMediumDateTimeString()
    }

    /**
     * Adds to your list of messages, updates the currently displayed list
     */
    fun addMessages(messages: List<DataMessageBase> ) {
        // Appended messages pass through the current filter like all others.
        messagesList.addAll(messages)
        updateMessages()
    }

    /**
     * Sets your list of messages, updates the currently displayed list
     */
    fun setMessages(messages: List<DataMessageBase> ) {
        appLogger.d(LOG_TAG, "MessageDebug: setMessages count is ${messagesList.size},  ${filteredMessageList.size} adding ${messages.size} more messages")
        messagesList.clear()
        messagesList.addAll(messages)
        updateMessages()
        appLogger.d(LOG_TAG, "MessageDebug: setMessages count is ${messagesList.size},  ${filteredMessageList.size} after adding ${messages.size} more messages")
    }

    /**
     * Clears the current list of messages, updates the currently displayed list
     */
    fun clearMessages() {
        appLogger.d(LOG_TAG, "MessageDebug: clearMessages count is ${messagesList.size} filtered: ${filteredMessageList.size} clearing all messages")
        messagesList.clear()
        updateMessages()
        appLogger.d(LOG_TAG, "MessageDebug: clearMessages count is ${messagesList.size} filtered: ${filteredMessageList.size} after clearing all messages")
    }

    /**
     * Will filter the types of messages you will see in your list
     */
    fun setMessageFilter(messageFilter: HashMap<MessageType, Boolean>) {
        mMessageFilter = messageFilter
        updateMessages()
    }

    /*
    * Updates your filtered list to make sure only messages you are currently filtered on
    * are shown
    * */
    private fun updateMessages() {
        /*
        * This calls your filter method to update your filtered list
        * the final part is a call to notify the RecycleView adapter that your data has changed
        * */
        filterMessages()
        // A full refresh is used because a filter change can move or drop rows anywhere.
        notifyDataSetChanged()
    }

    /*
    * Maintains the messages you are displaying, depending on your filters
    * */
    private fun filterMessages() {
        appLogger.d(LOG_TAG, "MessageDebug: filterMessages count is ${messagesList.size}, there are ${filteredMessageList.size} filtered messages")

        filteredMessageList.clear()
        // Kept messages keep their order from messagesList.
        val newFilteredList = mutableListOf<DataMessageBase>()
        for (message in messagesList) {
            // If there is a filter, check to see if the message type is in the filter.
            // If there is no filter send back true (no filter functions as though
            // all filters were set to true)
            val filter = mMessageFilter?.get(message.messageType) ?: true
            if (filter) {
                newFilteredList.add(message)
            }
        }
        filteredMessageList.addAll(newFilteredList)
        appLogger.d(LOG_TAG, "MessageDebug: filterMessages count is ${messagesList.size}, there are ${filteredMessageList.size} filtered messages")
        // The listener gets the total count first, then the shown count.
        messageCountChangeListener(messagesList.size, filteredMessageList.size)
    }

    fun addMessageCountChangeListener (function: (Int,Int) -> Unit) {
        messageCountChangeListener = function
    }
}
