/*
 * Shows a chat conversation in a RecyclerView, with one item layout per message that is styled as
 * either side of the chat. The caller loads a full history with setAllMessages, appends with
 * addLastSendMessage and deletes by id with removeMessage. Each of these updates mMessages and
 * sends the matching notify call. onBindViewHolder compares each sender id with currentUser to
 * choose the background, the alignment and the colours. A long press on an item passes its message
 * to onClickCallback.
 */
package com.draratia.peaceofmind.sharedlibrary.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.draratia.peaceofmind.sharedlibrary.R
import com.draratia.peaceofmind.sharedlibrary.repository.RepUserInfo
import com.draratia.peaceofmind.sharedlibrary.utils.AppDateTimeUtils
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.sendbird.android.BaseMessage
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ChatMessageAdapter(private val context: Context, val onClickCallback: ((BaseMessage) -> Unit)?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), KoinComponent {

    private var mMessages: MutableList<BaseMessage> = mutableListOf<BaseMessage>()

    /**
     * Sender ids are compared with this value when binding. While it is null, every sender with a
     * non-null id is drawn in the first, start-aligned style.
     */
    private var currentUser: String?=null

    private val userInfo: RepUserInfo by inject()

    private val appLogger: AppLogger by inject()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
                view =
                    LayoutInflater.from(parent.context).inflate(R.layout.chat_message_item, parent, false)
                val userMessageSentHolder = MessageViewHolder(view)
        // The listener is set once per holder, so it reads the position when the click happens.
        // The NO_POSITION guard skips holders that are not currently bound to an item. Returning
        // true consumes the long press.
        view.setOnLongClickListener { _ ->
            appLogger.d(LOG_TAG, "Adapter clicked at position ${userMessageSentHolder.bindingAdapterPosition}")
            userMessageSentHolder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                ?.let { onClickCallback?.invoke(mMessages[it]) }
            true
        }
                return userMessageSentHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder,
                                  position: Int) {
            val message = mMessages[position]

        val messageHolder = (holder as MessageViewHolder)
        if (message.sender.userId != this.currentUser) {
            appLogger.d(LOG_TAG, "current message sender is patient")

            messageHolder.layout.background = ContextCompat.getDrawable(context,
                R.drawable.custom_chat_message_first_face_background)
            // Holders are recycled, so each branch sets one constraint and UNSETs the other.
            // Without this, a reused view could keep both constraints from an earlier bind.
            val params = messageHolder.layout.layoutParams as ConstraintLayout.LayoutParams
            params.startToStart = R.id.user_chat_main_layout
            params.endToEnd = ConstraintLayout.LayoutParams.UNSET
            messageHolder.layout.layoutParams = params
            messageHolder.messageText.setTextColor((context.getColor(R.color.black_80_percent)))
            messageHolder.senderText.setTextColor((context.getColor(R.color.black_20_percent)))
            messageHolder.receivedText.setTextColor((context.getColor(R.color.black_20_percent)))

        } else {
            appLogger.d(LOG_TAG, "current message sender is caregiver")

            messageHolder.layout.background = ContextCompat.getDrawable(context,
                R.drawable.custom_chat_message_second_face)
            val params = messageHolder.layout.layoutParams as ConstraintLayout.LayoutParams
            params.startToStart = ConstraintLayout.LayoutParams.UNSET
            params.endToEnd = R.id.user_chat_main_layout
            messageHolder.layout.layoutParams = params
            messageHolder.messageText.setTextColor((context.getColor(R.color.white)))
            messageHolder.senderText.setTextColor((context.getColor(R.color.color_light_grey_50)))
            messageHolder.receivedText.setTextColor((context.getColor(R.color.color_light_grey_50)))
        }
            messageHolder.messageText.text = message.message
            // The first four characters of the sender id are dropped, so "abcd1234" shows as
            // "1234". An id shorter than four characters throws IndexOutOfBoundsException.
            messageHolder.senderText.text = message.sender.userId.removeRange(0, 4).toString()
            messageHolder.receivedText.text = makeMessageReceivedText(message.createdAt)
    }

    /**
     * The result is the localized prefix string followed by createdAt formatted by the
     * toShortDateTimeString extension in AppDateTimeUtils.
     */
    private fun makeMessageReceivedText(createdAt: Long): String {
        return context.getString(R.string.recycler_item_received_prefix) +
                with(AppDateTimeUtils) { createdAt.toShortDateTimeString() }
    }

    override fun getItemCount(): Int {
        return mMessages.size
    }

    /**
     * A null list keeps the current messages, but the user is still updated and the whole list
     * rebinds. The return value is the last index, for example 4 for five messages or -1 when the
     * list is empty.
     */
    fun setAllMessages(messages: List<BaseMessage>?, user: String?): Int {
        if (messages != null) {
            mMessages.clear()
            mMessages.addAll(messages)
        }
        this.currentUser = user
        notifyDataSetChanged()
        return mMessages.lastIndex
    }

    /**
     * Because user defaults to null, a call without it resets currentUser to null. The return
     * value is the new size, not the index. indexOf reports the first equal element.
     */
    fun addLastSendMessage(userMessage: BaseMessage, user: String? = null): Int {
        this.currentUser = user
        appLogger.d(LOG_TAG, "updating message adapter for new message ${userMessage.message}")
        mMessages.add(userMessage)
        notifyItemInserted(mMessages.indexOf(userMessage))
        return mMessages.size
    }

    /**
     * When no message has this id, the list stays unchanged, nothing is notified and the old size
     * is returned.
     */
    fun removeMessage(messageId: Long): Int {
        val message = mMessages.firstOrNull { it.messageId == messageId }
        appLogger.d(LOG_TAG, "Message should be removed id = ${message?.messageId}")

        // The index is taken before removal because indexOf would give -1 afterwards, and
        // notifyItemRemoved needs the old position.
        val index = message?.let {
            mMessages.indexOf(it)
        } ?: -1

        message?.let {
            mMessages.remove(it)
        }
        if (index != -1) notifyItemRemoved(index)
        return mMessages.size
    }

    /**
     * The child views are looked up once when the holder is created and reused on every bind.
     */
    inner class MessageViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val messageText: TextView = itemView.findViewById(R.id.user_chat_message)
        val senderText: TextView = itemView.findViewById(R.id.user_chat_sender_text)
        val receivedText: TextView = itemView.findViewById(R.id.user_chat_received_text_text)
        val layout: LinearLayout = itemView.findViewById(R.id.user_chat_message_layout)
        val mainlayout: ConstraintLayout = itemView.findViewById(R.id.user_chat_main_layout)
    }

}
