/*
 * Shows one SendBird group chat: it lists its messages in a RecyclerView, sends typed text,
 * applies incoming and deleted messages live, and offers copy and delete through a popup when a
 * message is clicked. The injected SendBirdChatRepository holds the shared state: channelUrl, the
 * mGroupChannel LiveData, the listOfUSerMessages cache and lastReceivedMessageId. Sent, received
 * and loaded messages are appended to that cache and move lastReceivedMessageId forward, and
 * deletes remove from it. Call order: onCreateView inflates the binding and onViewCreated wires
 * the views and observes the channel. onResume loads the latest messages under a mutex and then
 * registers the channel handler, which onPause removes again.
 */
package com.draratia.peaceofmind.patient.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.PopupWindow
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.activity.MainActivity
import com.draratia.peaceofmind.patient.databinding.FragmentChatBinding
import com.draratia.peaceofmind.patient.repositories.SendBirdChatRepository
import com.draratia.peaceofmind.sharedlibrary.adapters.ChatMessageAdapter
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.reportExceptionWithText
import com.draratia.peaceofmind.sharedlibrary.views.ProgressSpinner
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.sendbird.android.BaseChannel
import com.sendbird.android.BaseMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdException
import com.sendbird.android.UserMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Chat screen fragment; dependencies come from Koin through KoinComponent and inject().
 */
class FragmentChat : Fragment(), KoinComponent {

    /**
     * Set in onCreateView and cleared in onDestroy; mBinding reads it with !!, so view access
     * while it is null throws.
     */
    private var _binding: FragmentChatBinding? = null

    /**
     * Lazy, so the first access needs an attached context (requireContext); item clicks go to
     * itemClickForPosition.
     */
    private val mChatMessageAdapter: ChatMessageAdapter by lazy { ChatMessageAdapter(requireContext(), ::itemClickForPosition) }
    private val mProgressSpinner: ProgressSpinner by lazy { ProgressSpinner() }
    /**
     * Guard flag that makes show and hide idempotent: two loads in a row call showProgressSpinner
     * but open only one spinner, and one hide is enough to close it.
     */
    private var isSpinnerRunning = false

    /**
     * At most one popup is kept; a new click dismisses the old one before creating another.
     */
    private var popupWindow: PopupWindow? = null

    private val mBinding: FragmentChatBinding get() = _binding!!

    internal val appLogger : AppLogger by inject()
    internal val eventBus: EventBus by inject()
    internal val sendBirdHelper: SendBirdChatRepository by inject()

    /**
     * Registered under CHANNEL_HANDLER_ID only while the fragment is resumed (onResume to
     * onPause), so events arrive only while the chat is on screen.
     */
    private val channelHandler = object : SendBird.ChannelHandler() {
        @SuppressLint("LongLogTag")
        override fun onMessageReceived(baseChannel: BaseChannel, baseMessage: BaseMessage) {
            appLogger.i(LOG_TAG, "onMessageReceived: Got a message: ${baseMessage.data}")
            // The handler gets events for every channel, so anything not from the repository's
            // current channel is dropped.
            if (baseChannel.url != sendBirdHelper.channelUrl) return

            // The arriving message becomes the newest one held, so lastReceivedMessageId follows
            // it before it joins the cache.
            sendBirdHelper.lastReceivedMessageId = baseMessage.messageId
            sendBirdHelper.listOfUSerMessages.add(baseMessage)
            processReceivedMessage(baseMessage)
        }

        @SuppressLint("LongLogTag")
        override fun onMessageDeleted(channel: BaseChannel?, msgId: Long) {
            appLogger.i(LOG_TAG,"onMessageReceived: Got a delete message with id: $msgId }")
            if (channel?.url != sendBirdHelper.channelUrl) return

            // Drops the first cached message with that id, if any. The value the adapter's
            // removeMessage returns is then used as the message count that decides the
            // empty-conversation layout.
            sendBirdHelper.listOfUSerMessages.remove(sendBirdHelper.listOfUSerMessages.firstOrNull { it.messageId == msgId })
            checkForNoMessagesState(mChatMessageAdapter.removeMessage(msgId))
        }
    }

    @SuppressLint("LongLogTag")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appLogger.d(LOG_TAG,"SBDM: Switch: $this")
    }

    /**
     * The send button is enabled only while the field holds text; each callback re-checks the text
     * it is given.
     */
    private val textWatcher = object : TextWatcher{
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            disableEnableAddButton(!s.isNullOrEmpty())
        }

        override fun afterTextChanged(s: Editable?) {
            disableEnableAddButton(!s.isNullOrEmpty())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            disableEnableAddButton(!s.isNullOrEmpty())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentChatBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    private fun setupViews(){
        // Sets the initial button state from text already in the field, before the watcher starts
        // tracking changes.
        disableEnableAddButton(!mBinding.chatFragmentMessageEditText.text.isNullOrEmpty())
        mBinding.chatFragmentMessageEditText.addTextChangedListener(textWatcher)

        mBinding.chatFragmentSendButton.setOnClickListener {
            sendButtonAction()
        }

        val layoutManager = LinearLayoutManager(requireContext())
        // Filling from the bottom keeps a short conversation next to the input box instead of at
        // the top of the list.
        layoutManager.stackFromEnd = true
        layoutManager.reverseLayout = false

        // Uses viewLifecycleOwner, so this must run after onCreateView. Every non-null channel
        // emission loads the messages after the last one held (all of them when none is).
        observeGroupChannel()

        mBinding.chatFragmentMessagesList.apply {
            this.layoutManager = layoutManager
            setHasFixedSize(true)
            adapter = mChatMessageAdapter
        }
    }

    private fun observeGroupChannel() {
        // Bound to viewLifecycleOwner, so emissions stop when the view is destroyed; each non-null
        // channel launches a new coroutine in the view's scope, and null only logs.
        sendBirdHelper.mGroupChannel.observe(viewLifecycleOwner) { channel: GroupChannel? ->
            channel?.let {
                viewLifecycleOwner.lifecycleScope.launch {
                    observeGroupChannelWork()
                }
            } ?: appLogger.d(LOG_TAG, "SBDM: Group channel is not set when fragment created")
        }
    }

    /**
     * The text is read into message first, so clearing the field right after the launch does not
     * affect what is sent; clearing it also disables the send button through the watcher.
     */
    private fun sendButtonAction() {
        val message = mBinding.chatFragmentMessageEditText.text.toString()
        val spinnerText = requireContext().getString(R.string.fui_progress_dialog_sending)
        showProgressSpinner(spinnerText)

        this.viewLifecycleOwner.lifecycleScope.launch {
            var isError = false
            withContext(Dispatchers.IO){
                // sendMessage reports failure as false, either a SendBird error or no channel set,
                // and that false opens the connection dialog.
                isError = !sendMessage(message)
            }

            withContext(Dispatchers.Main){
                hideProgressSpinner()
                if(isError) showCheckYourConnectionDialog()
            }

        }
        mBinding.chatFragmentMessageEditText.text.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    private fun disableEnableAddButton(isValid:Boolean){
        mBinding.chatFragmentSendButton.isEnabled = isValid
    }

    @SuppressLint("LongLogTag")
    internal fun showCheckYourConnectionDialog(){
        appLogger.d(LOG_TAG,"PSD: showCheckYourConnectionDialog")
        AlertDialog.Builder(requireContext()).apply{
            setMessage(R.string.something_went_wrong_message)
            setTitle(R.string.no_connection_title)
            setCancelable(false)
            setPositiveButton(R.string.ok){dialog, _ ->
                dialog.dismiss()
            }
            show()
        }
    }

    @SuppressLint("LongLogTag")
    internal suspend fun sendMessage(message:String) = suspendCoroutine<Boolean>{ continuation ->

        sendBirdHelper.mGroupChannel.value?.let{ channel ->
            channel.sendUserMessage(message, object : BaseChannel.SendUserMessageHandler{
                override fun onSent(userMessage: UserMessage, e: SendBirdException?) {
                    if (e != null) {
                        appLogger.w(LOG_TAG,"SBDM: something went wrong when trying to send message exception = $e")
                        Firebase.crashlytics.recordException(e)
                        continuation.resume(false)
                        return
                    }

                    appLogger.d(LOG_TAG,"SBDM: The message is successfully sent to the channel")
                    if (view != null) {
                        addMessage(userMessage)
                        // A message now exists, so the count of 1 hides the empty-conversation
                        // layout.
                        checkForNoMessagesState(1)
                    }
                    continuation.resume(true)
                }
            })
        } ?:kotlin.run {
            val exception = IllegalStateException("Cannot send the message")
            Firebase.crashlytics.recordException(exception)
            continuation.resume(false)
        }
    }

    @SuppressLint("LongLogTag")
    private fun addMessage(userMessage: UserMessage) {
        // Runs on Main because it changes the cache, the adapter and the RecyclerView; the
        // position returned by the adapter is where the list scrolls to.
        this.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            appLogger.d(LOG_TAG,"SBDM: The message is successfully sent to the channel updating adapter")
            sendBirdHelper.listOfUSerMessages.add(userMessage)
            sendBirdHelper.lastReceivedMessageId = userMessage.messageId

            val position = mChatMessageAdapter.addLastSendMessage(
                userMessage = userMessage,
                user = sendBirdHelper.sendBirdUser?.userId
            )

            if (position != 0) {
                mBinding.chatFragmentMessagesList.smoothScrollToPosition(position)
            }
        }
    }

    @SuppressLint("LongLogTag")
    private suspend fun updateMessageList(result: List<BaseMessage>?){
        // A non-empty list replaces the adapter contents. Null or empty resets the adapter with
        // null messages and scrolls to whatever position it returns. The calls shown here already
        // run on Main.
        if (result != null && result.isNotEmpty()) {
            updateMessages(result)
        } else {
            appLogger.i(LOG_TAG, "SBDM: no messages notifying adapter")
            val position =  mChatMessageAdapter.setAllMessages(
                messages = null,
                user = sendBirdHelper.sendBirdUser?.userId
            )
            appLogger.i(LOG_TAG, "SBDM: no messages notifying adapter position = $position")
            mBinding.chatFragmentMessagesList.scrollToPosition(position)
        }
    }

    /**
     * Redraws on Main and then marks the messages read inside coroutineScope, so this returns only
     * when that work has finished. The !! requires sendBirdUser to be set.
     */
    private suspend fun updateMessages(result: List<BaseMessage>) {
        withContext(Dispatchers.Main) {
            appLogger.d(LOG_TAG, "SBDM: MessageListQueryResult Enter with Dispatchers.Main")
            val position = mChatMessageAdapter.setAllMessages(
                messages = result, user = sendBirdHelper.sendBirdUser!!.userId
            )
            mBinding.chatFragmentMessagesList.scrollToPosition(position)
            appLogger.d(LOG_TAG, "SBDM: MessageListQueryResult Exit with Dispatchers.Main")
        }

        coroutineScope { markMessagesAsRead(this@FragmentChat, result) }
    }

    private fun deleteMessage(messageBase: BaseMessage) {
        val message = messageBase
        // Only the current user's own messages may be deleted; for any other sender a toast is
        // shown and nothing is sent.
        if (message.sender.userId != sendBirdHelper.sendBirdUser?.userId) {
            Toast.makeText(requireContext(),requireContext().getString(R.string.not_our_message_text), Toast.LENGTH_SHORT).show();
            return
        }
        sendBirdHelper?.mGroupChannel?.value?.let { channel ->
            channel.deleteMessage(message) { e ->
                if (e != null) {
                    appLogger.w(
                        LOG_TAG,
                        "SBDM: something went wrong when While trying to delete message $e"
                    )
                } else {
                    appLogger.w(
                        LOG_TAG,
                        "successfully deleted message with value =:${message.message}"
                    )
                    // On success only the cache is changed here; the adapter is left as it is in
                    // this method.
                    sendBirdHelper?.listOfUSerMessages?.remove(message)
                }
            }
        }
    }

    @SuppressLint("LongLogTag")
    internal suspend fun makeQueryForNewMessagesBase() {
        try {
            sendBirdHelper?.let{ chatRepository ->
                val result = chatRepository.makeQueryForNewMessages()
                val newMessages = result.getOrNull()
                withContext(Dispatchers.Main) {
                    processWithAllNewMessages(newMessages)
                    hideProgressSpinner()
                }
            }
        } catch (e: java.util.concurrent.CancellationException) {
            // A cancelled coroutine cannot switch to Main with withContext, so the spinner is
            // hidden through a fresh scope.
            hideSpinnerFromOtherContext()
        } catch (e: Exception) {
            appLogger.e(LOG_TAG,"PSD: Error in chat listQuery.load makeQueryFromChatFragment:  $e")
            Firebase.reportExceptionWithText(e, "Error in chat listQuery.load", LOG_TAG)
            withContext(Dispatchers.Main) {
                hideProgressSpinner()
                showCheckYourConnectionDialog()
            }
        }
    }

    @SuppressLint("LongLogTag")
    private fun hideSpinnerFromOtherContext(){
        appLogger.i(LOG_TAG,"PSD: loading canceled in chat listQuery.load Canceled:")
        mProgressSpinner.hideProgressSpinner(CoroutineScope(Dispatchers.Main))
        isSpinnerRunning = false
    }

    /**
     * New messages are appended and the last one becomes lastReceivedMessageId, then the whole
     * cache is redrawn. Example: 5 cached plus 3 new gives 8 passed to setAllMessages, and a count
     * of 8 hides the empty layout.
     */
    internal suspend fun processWithAllNewMessages(newMessages: List<BaseMessage>?){
        if (newMessages != null && newMessages.isNotEmpty()) {
            sendBirdHelper?.lastReceivedMessageId = newMessages.last().messageId
            sendBirdHelper?.listOfUSerMessages?.addAll(newMessages)
        }
        updateMessageList(sendBirdHelper?.listOfUSerMessages)
        checkForNoMessagesState(sendBirdHelper?.listOfUSerMessages?.size ?: 0)
    }

    @SuppressLint("LongLogTag")
    internal suspend fun loadAllMessagesFromBase() {
        appLogger.d(LOG_TAG,"createMessageListQueryAndSetup")

        try {
            sendBirdHelper?.let{ chatRepository ->
                val result = chatRepository.loadAllMessages()
                // A failed load is handled like an empty history, so loadAllMessagesProcessor
                // always gets a list.
                val messageList: List<BaseMessage> = result.getOrNull() ?: emptyList()
                withContext(Dispatchers.Main) {
                    loadAllMessagesProcessor(messageList)
                }
            }
        } catch (e: java.util.concurrent.CancellationException) {
            hideSpinnerFromOtherContext()
        } catch (e: Exception) {
            appLogger.e(LOG_TAG,"PSD: Error in chat listQuery.load all: $e")
            Firebase.reportExceptionWithText(e, "Error in chat listQuery.load all", LOG_TAG)
            withContext(Dispatchers.Main) {
                hideProgressSpinner()
                showCheckYourConnectionDialog()
            }
        }
    }

    @SuppressLint("LongLogTag")
    private fun checkForNoMessagesState(messageCount: Int){
        appLogger.d(LOG_TAG, "SBDM: in checkForNoMessagesState, $messageCount")
        if(messageCount > 0) {
            mBinding.chatFragmentConversationLayout.visibility = View.GONE
            appLogger.d(LOG_TAG, "SBDM: hide chatFragmentConversationLayout")
        }else{
            mBinding.chatFragmentConversationLayout.visibility = View.VISIBLE
            appLogger.d(LOG_TAG, "SBDM: show chatFragmentConversationLayout")
        }
    }

    /**
     * The default text is looked up at call time, so this needs an attached context even when no
     * text is passed.
     */
    private fun showProgressSpinner(spinnerText: String = requireContext().getString(R.string.fui_progress_dialog_loading)) {
        if(!isSpinnerRunning) {
            mProgressSpinner.showProgressSpinner(requireActivity(), spinnerText)
            isSpinnerRunning = true
        }
    }

    /**
     * Does nothing unless this fragment's flag says a spinner is showing.
     */
    internal fun hideProgressSpinner(){
        if(isSpinnerRunning) {
            mProgressSpinner.hideProgressSpinner()
            isSpinnerRunning = false
        }
    }

    internal fun itemClickForPosition(message: BaseMessage) {
        // Closes the keyboard and drops focus before the popup opens, so the focusable popup gets
        // the touches.
        hideSoftKeyboard(requireActivity(), mBinding.root)
        mBinding.chatFragmentMessageEditText.clearFocus()

        val layoutInflater =
            requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val customView =
            layoutInflater.inflate(R.layout.message_long_press_popup, null)
        popupWindow?.dismiss()
        // The last argument makes the popup focusable.
        popupWindow = PopupWindow(customView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true)
        popupWindow!!.animationStyle = R.style.PopupAnimation

        // Show the popup at the bottom of the fragment, slightly above its edge
        val anchorView = this.view
        if (anchorView != null) {
            popupWindow!!.showAtLocation(anchorView, Gravity.BOTTOM, anchorView.scrollX,
                anchorView.scrollY - 30)
        }

        // Both actions dismiss the popup and clear the reference, so the next click starts a fresh
        // one.
        customView.findViewById<Button>(R.id.message_popup_delete_text).setOnClickListener {
            deleteMessage(message)
            popupWindow?.dismiss()
            popupWindow = null
        }

        customView.findViewById<Button>(R.id.message_popup_copy_text).setOnClickListener {
            val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the message's text to the clipboard as plain text.
            val clip = ClipData.newPlainText("simple text", message.message)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(requireContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
            popupWindow?.dismiss()
            popupWindow = null
        }
    }

    private fun hideSoftKeyboard(activity: Activity, view: View) {
        val inputMethodManager =
            activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @SuppressLint("LongLogTag")
    override fun onResume() {
        super.onResume()
        this.viewLifecycleOwner.lifecycleScope.launch{
            loadLastMessagesAsync()
            // The load can outlast the resume; registering only if still resumed keeps the handler
            // from being added after onPause has already removed it.
            if (isResumed) setupChannelReceiving()
        }
    }

    // The channel observer and onResume both load when a view is made. One load runs at a time,
    // so the second continues from the message the first ended with.
    private val loadLastMessagesMutex = Mutex()

    /**
     * The spinner is shown on Main and the load step runs on IO, both inside the lock, so two
     * callers run one after the other.
     */
    internal suspend fun loadLastMessagesAsync() = loadLastMessagesMutex.withLock {
        withContext(Dispatchers.Main) { showProgressSpinner() }
        withContext(Dispatchers.IO) { loadLastMessagesStep() }
    }

    @SuppressLint("LongLogTag")
    private fun setupChannelReceiving() {
        appLogger.d(LOG_TAG,"CHDEBUG: setupChannelReceiving called")
        // The fixed id lets onPause remove exactly this handler.
        SendBird.addChannelHandler(CHANNEL_HANDLER_ID, channelHandler)
    }

    @SuppressLint("LongLogTag")
    private fun processReceivedMessage(baseMessage: BaseMessage){
        appLogger.d(LOG_TAG,"SBDM: get a new message from ${baseMessage.sender}")
        // Adds the message at the end of the list, then marks the channel read on IO and posts an
        // event so MainActivity can update its read state.
        val position = mChatMessageAdapter.addLastSendMessage(userMessage = baseMessage, user = sendBirdHelper.sendBirdUser?.userId)
        this.viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) { sendBirdHelper.mGroupChannel.value?.markAsRead() }
        }
        eventBus.post(MainActivity.EventChatMessageMarkAsRead())

        if (position != 0) {
            mBinding.chatFragmentMessagesList.smoothScrollToPosition(position)
        }
        checkForNoMessagesState(position)
    }

    override fun onPause() {
        super.onPause()
        // Removing the handler here means messages that arrive while paused are not applied to the
        // list.
        SendBird.removeChannelHandler(CHANNEL_HANDLER_ID)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the watcher from the old view; setupViews adds it again when a new view is
        // made.
        mBinding.chatFragmentMessageEditText.removeTextChangedListener(textWatcher)
    }

    companion object {
        /**
         * Shared key that links the add in setupChannelReceiving to the remove in onPause.
         */
        private const val CHANNEL_HANDLER_ID = "CHANNEL_HANDLER_OPEN_CHAT"
    }
}
