/*
 * Builds the dialog's content in code: a count line above a list, both fed by one
 * SentMessageRecyclerAdapter. onCreate first drops a re-created copy that has no list. Otherwise
 * onCreateDialog connects the adapter's count listener to the text and puts the adapter into a
 * vertical RecyclerView. It then observes messages with this fragment as lifecycle owner and hands
 * each new list to the adapter.
 */
package com.draratia.peaceofmind.sharedlibrary.pages

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.draratia.peaceofmind.sharedlibrary.R
import com.draratia.peaceofmind.sharedlibrary.adapters.SentMessageRecyclerAdapter
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Debug list of the data messages sent so far; it follows [messages] while shown. A copy that the
 * system re-creates after a rotation or a process restore has no list to follow, so it closes.
 */
class DialogMessageList(private val messages: LiveData<List<DataMessageBase>>? = null) : DialogFragment(), KoinComponent {
    private val appLogger: AppLogger by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (messages == null) {
            // Clearing showsDialog keeps the fragment from creating a dialog for a copy that is
            // dismissed at once.
            showsDialog = false
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val countText = TextView(context)
        // The listener must be set before the adapter gets any message.
        val adapter = SentMessageRecyclerAdapter(null)
        adapter.addMessageCountChangeListener { total, shown ->
            countText.text = if (total == shown) "$total" else "$shown / $total"
        }
        val recyclerView = RecyclerView(context)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.addView(countText)
        root.addView(recyclerView)

        // The observer is tied to this fragment's lifecycle, so updates stop once the dialog is
        // destroyed; every list emitted after that point reaches the adapter through setMessages.
        messages?.observe(this) { list ->
            appLogger.d(LOG_TAG, "Showing ${list.size} sent messages")
            adapter.setMessages(list)
        }

        return AlertDialog.Builder(context, R.style.MessageListDialogTheme)
            .setTitle(R.string.pref_title_show_sent_messages)
            .setView(root)
            .setPositiveButton(R.string.close_button_text) { _, _ -> dismiss() }
            .create()
    }
}
