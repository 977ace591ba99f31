/*
 * Shows the patient's caregivers and lets the patient manage them: fully and partially paired
 * records in two lists, pending requests from caregivers in a spinner, and an email form for
 * inviting a caregiver. Injected repositories publish LiveData, and observers use it to refresh
 * the two CaregiversAdapter lists and the card visibilities. User actions open confirmation
 * dialogs, and the chosen action then runs in coroutines on the application scope, which call
 * BackendHelper, the SendBird helpers or the host's IActorWithUI. onAttach must bind the host
 * before any invite runs, and onViewCreated builds the ViewHolder, then the adapters, and only
 * then starts the observers that write into them. selectedIndex is the state shared between the
 * request spinner and its remove and make-full buttons.
 */
package com.draratia.peaceofmind.patient.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.draratia.peaceofmind.patient.PatientApplication
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.adapters.CaregiversAdapter
import com.draratia.peaceofmind.patient.backend.BackendHelper
import com.draratia.peaceofmind.patient.repositories.RepPairingInfo
import com.draratia.peaceofmind.patient.repositories.RepSubscriptionCollectionPatient
import com.draratia.peaceofmind.patient.repositories.SendBirdChatRepository
import com.draratia.peaceofmind.sharedlibrary.communication.EventType
import com.draratia.peaceofmind.sharedlibrary.communication.PairingBase
import com.draratia.peaceofmind.sharedlibrary.communication.PairingRequestFromCaregiver
import com.draratia.peaceofmind.sharedlibrary.repository.RepPairingRequestInfo
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.PMAnalyticsHelper
import com.draratia.peaceofmind.sharedlibrary.utils.SendBirdApiPlatformHelper
import com.draratia.peaceofmind.sharedlibrary.utils.UnPairDialogBuilder
import com.draratia.peaceofmind.sharedlibrary.utils.formatAsString
import com.draratia.peaceofmind.sharedlibrary.utils.onUiThread
import com.draratia.peaceofmind.sharedlibrary.views.ProgressSpinner
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.koin.android.ext.android.inject
import org.koin.core.component.KoinComponent

class CaregiversFragment : Fragment(), KoinComponent {

    internal val repPairingRequestInfo: RepPairingRequestInfo by inject()
    internal val appLogger: AppLogger by inject()
    private val analyticsHelper: PMAnalyticsHelper by inject()
    internal val repPairingInfo: RepPairingInfo by inject()
    internal val backendHelper: BackendHelper by inject()
    /**
     * Bound in onAttach to the host context, which must implement IActorWithUI; addEmailClicked
     * calls it for the device-switch offer and the invite email.
     */
    internal lateinit var actorWithUI: IActorWithUI
    private val repSubscriptionCollectionPatient: RepSubscriptionCollectionPatient by inject()
    private var caregiverEmail: String? = null
    /**
     * Rebuilt in every onViewCreated, so it always refers to the current view; reading it before
     * the first view exists throws UninitializedPropertyAccessException.
     */
    internal lateinit var mViewHolder: ViewHolder
    /**
     * Both adapters are created in showCaregiversList (via initUI), before
     * observeCaregiversListChanges registers the observer that fills them.
     */
    private lateinit var adapterFullyPaired: CaregiversAdapter
    private lateinit var adapterPartiallyPaired: CaregiversAdapter
    /**
     * Position in the request spinner, set by the listener from setSpinnerSelectListener; it
     * indexes the pairingRequestList captured by setPairingRequestUI, so 0 means the first
     * request.
     */
    internal var selectedIndex: Int = 0
    /**
     * Shown in addEmailClicked while an invite is being prepared; the launched coroutine hides it
     * on the UI thread when it finishes, or passes control to the helper classes on an early exit.
     */
    val mProgressSpinner: ProgressSpinner = ProgressSpinner()
    private val sendBirdHelper: SendBirdChatRepository  by inject()
    private val sendBirdApiPlatformHelper: SendBirdApiPlatformHelper by inject()

    /**
     * Kept as a field so that the same instance can be handed to removeObserver in
     * unobservePairingRequests.
     */
    private val pairingRequestObserver = object : Observer<List<PairingRequestFromCaregiver>> {
        override fun onChanged(pairingRequestList: List<PairingRequestFromCaregiver>) {
            // Logs the LiveData's current value, not the list passed in; the two are normally the
            // same because the observer is running for that value.
            appLogger.v(LOG_TAG, "Matrix: Patient has ${repPairingRequestInfo.pairingRequestLiveData.value?.size}" +
                    "  - ${repPairingRequestInfo.pairingRequestLiveData.value} pairing requests from Caregivers")
            // Runs in the view lifecycle scope, so the UI update is tied to the current view
            // rather than to the fragment.
            viewLifecycleOwner.lifecycleScope.launch {
                // An empty request list hides the whole pending-request card; any other list
                // rebuilds the spinner and its buttons.
                if (pairingRequestList.isEmpty()) {
                    mViewHolder.pendingRequestCard.visibility = View.GONE
                } else {
                    mViewHolder.pendingRequestCard.visibility = View.VISIBLE
                    setPairingRequestUI(requireView(), pairingRequestList)
                }
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootView: View = inflater.inflate(R.layout.fragment_caregivers, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        appLogger.v(LOG_TAG, "Item number - onViewCreated with $view")
        super.onViewCreated(view, savedInstanceState)
        appLogger.w(LOG_TAG, "Switch Device: No need to switch, init pairing UI")
        // The ViewHolder must exist before initUI and the observers, since all of them read views
        // through mViewHolder.
        mViewHolder = ViewHolder(view)
        initUI()
        observePairingRequests()
        observeCaregiversListChanges()
    }

    /**
     * Fails fast with IllegalStateException when the host does not implement IActorWithUI, because
     * the invite flow depends on it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(context !is IActorWithUI) {
            throw IllegalStateException("We do not support the fragment hosted in something we did not put IActorWithUI interface on")
        }
        actorWithUI = context
        // Clears the "new" flags on pending requests once the patient opens this screen; the work
        // runs on the application scope so it is not tied to this fragment's lifetime.
        if(repPairingRequestInfo.hasANewRecord()) {
            PatientApplication.instance.applicationScope.launch {
                markAllPairingRequestRecordsAsOld()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        appLogger.d(LOG_TAG, "text change: onDestroyView: $this textWatcher: $textWatcher")
        // Removes the watcher added in initUI; the next onViewCreated adds it again to the new
        // view's field.
        mViewHolder.caregiverEmailTextView.editText!!.removeTextChangedListener(textWatcher)
    }

    override fun onDetach() {
        super.onDetach()
        // Detaches the request observer explicitly, in addition to the removal bound to
        // viewLifecycleOwner.
        unobservePairingRequests()

        // Same flag clearing as in onAttach, so requests that arrive while the screen is open are
        // also marked as seen.
        if(repPairingRequestInfo.hasANewRecord()) {
            PatientApplication.instance.applicationScope.launch {
                markAllPairingRequestRecordsAsOld()
            }
        }
    }

    /**
     * Runs on IO and NonCancellable, so every update runs to completion even if the launching
     * scope is cancelled partway through. It filters the repository's current list and updates
     * each request whose new_record is set, one backend call at a time; if no request is flagged,
     * no calls are made.
     */
    internal suspend fun markAllPairingRequestRecordsAsOld() =
            withContext(Dispatchers.IO + NonCancellable) {
                val allRecords = repPairingRequestInfo.pairingRequestList
                val newRecords = allRecords.filter { it.new_record }
                appLogger.i(LOG_TAG, "Updating new record flags for ${newRecords.size} pairing requests to false")
                newRecords.forEach {
                    backendHelper.setPairingRequestRecordNewFlag(it, false)
                }
            }

    private fun addEmailClicked(v: View) {
        val caregiverEmail = mViewHolder.caregiverEmailTextView.editText?.text.toString().trim().lowercase()
        appLogger.i(LOG_TAG, "Invite should be generated for email $caregiverEmail")
        hideSoftKeyboard(requireActivity(), v)
        if (isValidEmail(caregiverEmail)) {
            mProgressSpinner.showProgressSpinner(requireActivity(),
                    requireContext().getString(R.string.waiting_to_send))
            PatientApplication.instance.applicationScope.launch {
                // A false result from the host stops the invite; AddEmailHideSpinner is then run
                // on the UI thread instead of the normal path.
                if (!actorWithUI.offerToSwitchToOtherDeviceIfNeeded()) {
                    onUiThread {
                        AddEmailHideSpinner(this@CaregiversFragment).invoke()
                    }
                    return@launch
                }
                // The limit is checked again here, since records may have changed after the
                // add-new button was pressed.
                if(!checkForCaregiversMaxCount()) {
                    onUiThread {
                        AddEmailTooManyCaregivers(this@CaregiversFragment).invoke()
                    }
                    return@launch
                }
                val res = actorWithUI.makePartialPairingRecordAndEmail(caregiverEmail)
                onUiThread {
                    this@CaregiversFragment.mProgressSpinner.hideProgressSpinner()
                }
                // The result is only logged; list changes reach the UI through the
                // allPairingRecordLiveData observer.
                appLogger.d(LOG_TAG, "makePartialPairingRecordAndEmail returned $res")
            }

        } else {
            // An invalid address produces an alert that quotes the rejected text, and OK empties
            // the field.
            val messageText = getString(R.string.wrong_email_format, caregiverEmail)
            appLogger.i(LOG_TAG, messageText)
            AlertDialog.Builder(requireContext())
                    .setMessage(messageText)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        mViewHolder.caregiverEmailTextView.editText?.setText("")
                    }.show()
        }
        // Runs right away on both paths, before the coroutine finishes; the address is already
        // held in a local, so clearing the field does not affect the invite.
        mViewHolder.caregiverEmailTextView.editText?.let {
            it.text?.clear()
            it.clearFocus()
        }
    }

    /**
     * Refreshes the title when the card is shown, because its wording depends on whether
     * caregivers already exist.
     */
    fun setEmailCardVisibility(visible: Boolean) {
        if(visible) {
            mViewHolder.enterEmailCard.visibility = View.VISIBLE
            setEmailCardTitle()
        } else {
            mViewHolder.enterEmailCard.visibility = View.GONE
        }
    }

    private fun setEmailCardTitle() {
        // With no caregivers the title asks the patient to add one to start; otherwise it offers
        // to add another caregiver.
        mViewHolder.addEmailTitle.setText(
                if(repPairingInfo.hasAnyCaregivers())
                    R.string.add_caregiver
                else
                    R.string.add_caregiver_to_start)
    }

    //region Handle pairing requests from Caregivers
    fun observePairingRequests() {
        // Registers only if the fragment's lifecycle is at least CREATED; otherwise it just logs a
        // warning.
        if(lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            appLogger.d(LOG_TAG, "SUBOBS: Starting to observe pairing request")
            repPairingRequestInfo.pairingRequestLiveData.observe(viewLifecycleOwner, pairingRequestObserver)
        } else {
            appLogger.w(LOG_TAG, "SUBOBS: Calling observe when destroyed")
        }
    }

    fun unobservePairingRequests() {
        appLogger.d(LOG_TAG, "SUBOBS: Starting to unobserve pairing request")
        // Removal uses the stored observer instance, so it works whatever owner it was registered
        // with.
        repPairingRequestInfo.pairingRequestLiveData.removeObserver(pairingRequestObserver)
    }
    //endregion

    //region Caregivers list handling
    private fun observeCaregiversListChanges() {
        // On each change the observer re-reads the repository's lists and flags instead of using
        // the emitted value, then refreshes both adapters and the cards that depend on them.
        repPairingInfo.allPairingRecordLiveData.observe(viewLifecycleOwner, Observer {
            appLogger.d(LOG_TAG, "All pairing records list changed to ${repPairingInfo.allPairingRecordList.formatAsString() }")
            adapterFullyPaired.setNewPairings(repPairingInfo.pairedPairingRecordList)
            // The flag passed is "no fully paired caregiver", so an empty category hides its card.
            setListLabelVisibility(mViewHolder.fullyPairedCaregiversListCard, !repPairingInfo.hasAnyFullyPairedCaregiver())
            adapterPartiallyPaired.setNewPairings(repPairingInfo.partiallyPairedPairingRecordList)
            setListLabelVisibility(mViewHolder.partiallyPairedCaregiversListCard, !repPairingInfo.hasAnyPartiallyPairedCaregiver())
            // A pending request counts here as well: with no caregivers and one request, this is
            // true and the email card stays hidden.
            val anyCaregiverPending = repPairingInfo.hasAnyCaregivers() || repPairingRequestInfo.hasAPairingRequest()
            setEmailCardVisibility(!anyCaregiverPending)
            // The full list card, the card's close button and the add-new button all appear only
            // once at least one caregiver exists.
            mViewHolder.allPairingsCard.visibility = if(repPairingInfo.hasAnyCaregivers()) View.VISIBLE else View.GONE
            mViewHolder.closeEnterEmailCard.visibility = if(repPairingInfo.hasAnyCaregivers()) View.VISIBLE else View.GONE
            mViewHolder.addNewCaregiversBtn.visibility = if(repPairingInfo.hasAnyCaregivers()) View.VISIBLE else View.GONE
        })
    }

    /**
     * Counts every pairing record, full and partial, against the subscription maximum; with a
     * maximum of 3, two records give true and three give false.
     */
    private fun checkForCaregiversMaxCount(): Boolean {
        val maxCaregiverCount = repSubscriptionCollectionPatient.getMaxNumberOfCaregiver()
        return(repPairingInfo.allPairingRecordList.size < maxCaregiverCount)
    }

    fun showTooManyCaregiversAlert() {
        // Returns without showing anything if the fragment is detached or being removed.
        if(isDetached || isRemoving) {
            appLogger.w(LOG_TAG, "showTooManyCaregiversAlert called when fragment is detached")
            return
        }
        val maxSubscriptionLevel = repSubscriptionCollectionPatient.getMaxSubscriptionLevel()
        // The message depends on the highest subscription level: free has its own text, gold
        // quotes its maxCaregivers, and any other level names the next level up.
        val alertMessage =
            when(maxSubscriptionLevel) {
                SubscriptionLevel.membership_free -> {
                    getString(R.string.caregivers_no_more_from_free)
                }
                SubscriptionLevel.membership_gold -> {
                    val maxCount = SubscriptionLevel.membership_gold.maxCaregivers
                    getString(R.string.caregivers_no_more_from_gold, maxCount)
                }
                else -> {
                    val maxLevelString = SubscriptionLevel.getNextLevel(maxSubscriptionLevel).getUserString()
                    getString(R.string.caregivers_no_more_from_other_levels, maxLevelString)
                }
            }
        AlertDialog.Builder(requireContext()).setMessage(alertMessage)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }.show()

    }

    /**
     * isEmpty set to true hides the card; the callers pass the negation of their "has any" checks.
     */
    private fun setListLabelVisibility(card: CardView, isEmpty: Boolean) {
        card.visibility = if(isEmpty) View.GONE else View.VISIBLE
    }

    fun setPairingRequestUI(view: View, pairingRequestList: List<PairingRequestFromCaregiver>) {
        // Emails keep the order of pairingRequestList, so a spinner position is also an index into
        // that list.
        val emailList = createEmailList(pairingRequestList)
        val partialEmailsSpinner = requireView().findViewById<AppCompatSpinner>(R.id.partial_emails_spinner)
        val arrayAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, emailList)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        partialEmailsSpinner.adapter = arrayAdapter
        setSpinnerSelectListener(partialEmailsSpinner)
        // Both click listeners capture this particular list and read selectedIndex when clicked,
        // so they act on whichever request is currently selected.
        val removePendingRequestIcon = requireView().findViewById<ImageView>(R.id.remove_partial_caregiver)!!
        removePendingRequestIcon.visibility = View.VISIBLE
        removePendingRequestIcon.setOnClickListener {
            appLogger.i(LOG_TAG, "Starting delete partial caregiver")
            showWarningDialogToRemoveRequest(pairingRequestList[selectedIndex])
        }
        val makeFullPairingButton = requireView().findViewById<Button>(R.id.caregivers_partial_make_full)!!
        val fullLimitText = requireView().findViewById<TextView>(R.id.caregivers_no_room_for_pending_requests_text)
        // The make-full button is offered only while the total record count is below the
        // subscription maximum; otherwise a note about the full limit replaces it.
        val maxCaregiverCount = repSubscriptionCollectionPatient.getMaxNumberOfCaregiver()
        if(repPairingInfo.allPairingRecordList.size < maxCaregiverCount) {
            makeFullPairingButton.setOnClickListener {
                appLogger.i(LOG_TAG, "Starting make partial caregiver full")
                // Started on the application scope; makeFullPairingConfirmDialog moves to the main
                // dispatcher itself for the dialogs.
                PatientApplication.instance.applicationScope.launch {
                    makeFullPairingConfirmDialog(pairingRequestList[selectedIndex])
                }
            }
            makeFullPairingButton.visibility = View.VISIBLE
            fullLimitText.visibility = View.GONE
        } else {
            makeFullPairingButton.visibility = View.GONE
            fullLimitText.visibility = View.VISIBLE
        }
    }

    /**
     * Suspends on the main thread until the patient answers. The same-device warning is shown
     * first, if it applies. The dialog cannot be cancelled, so only its Yes or No button can end
     * the wait, through the continuation held by PairingConfirmClick or PairingConfirmCancel.
     */
    internal suspend fun makeFullPairingConfirmDialog(pairingRequestFromCaregiver: PairingRequestFromCaregiver) =
        withContext(Dispatchers.Main) {
        showSameDeviceWarningIfNeeded(pairingRequestFromCaregiver)
        suspendCoroutine { continuation: Continuation<Unit?> ->
            AlertDialog.Builder(requireContext())
                    .setMessage(requireContext().getString(R.string.authorize_to_see_your_data_text))
                    .setCancelable(false)
                    .setPositiveButton(R.string.string_yes, PairingConfirmClick(this@CaregiversFragment, pairingRequestFromCaregiver, continuation))
                    .setNegativeButton(R.string.string_no, PairingConfirmCancel(continuation))
                    .show()
        }
    }

    private suspend fun showSameDeviceWarningIfNeeded(pairingRequestFromCaregiver: PairingRequestFromCaregiver) {
        // Warns only when the request's caregiver_device_id equals this device's id, then waits
        // until OK is pressed before returning.
        if(pairingRequestFromCaregiver.caregiver_device_id == backendHelper.deviceId) {
            suspendCoroutine<Unit> { continuation: Continuation<Unit> ->
                AlertDialog.Builder(requireContext())
                        .setMessage(getString(R.string.same_device_warning))
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok) { _, _ ->
                            continuation.resume(Unit)
                        }
                        .show()
            }
        }
    }

    /**
     * Yes starts deleteRequest on the application scope; No does nothing.
     */
    private fun showWarningDialogToRemoveRequest(pairingRecordRequest: PairingRequestFromCaregiver) {
        val pendingRequestRemoveMessage2 = getString(R.string.remove_request_warning_patient, pairingRecordRequest.caregiver_email)
        AlertDialog.Builder(requireContext())
                .setMessage(pendingRequestRemoveMessage2)
                .setPositiveButton(R.string.string_yes) { _, _ ->
                    PatientApplication.instance.applicationScope.launch {
                        deleteRequest(pairingRecordRequest)
                    }
                }
                .setNegativeButton(R.string.string_no) { _, _ ->
                }.show()
    }

    private fun setSpinnerSelectListener(spinner: AppCompatSpinner?) {
        appLogger.d(LOG_TAG, "Item number - set listener")
        // onNothingSelected leaves selectedIndex unchanged, so the last selected position stays in
        // effect.
        spinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                appLogger.d(LOG_TAG, "Item number $position selected with view $view")
                selectedIndex = position
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }
    }

    private fun createEmailList(
            partialPairingRecordsList: List<PairingRequestFromCaregiver>): List<String> {
        return partialPairingRecordsList.map { it.caregiver_email }
    }

    private fun initUI() {
        // Reads the field once as the view is set up; later reads in addEmailClicked and
        // showWarningDialogToAuthorizeCaregiver use their own local values.
        caregiverEmail = mViewHolder.caregiverEmailTextView.editText!!.text.toString()
        showCaregiversList()
        setEmailCardTitle()

        // From here on, the add button is enabled only while the field holds a valid email
        // address.
        mViewHolder.caregiverEmailTextView.editText!!.addTextChangedListener(textWatcher)


        // The add button does not send at once; it first runs the duplicate check and the
        // authorization dialog.
        mViewHolder.addBtn.setOnClickListener { v -> showWarningDialogToAuthorizeCaregiver(v) }
        // Opens the email card only if there is room under the limit; otherwise it explains the
        // limit for the current subscription level.
        mViewHolder.addNewCaregiversBtn.setOnClickListener { view ->
            if(checkForCaregiversMaxCount()) {
                setEmailCardVisibility(true)
                mViewHolder.emailEditBox.requestFocus()
                if (repPairingInfo.hasAnyCaregivers()) {
                    mViewHolder.closeEnterEmailCard.visibility = View.VISIBLE
                } else {
                    mViewHolder.closeEnterEmailCard.visibility = View.GONE
                }
                showSoftKeyboard(requireActivity(), mViewHolder.emailEditBox)
            } else {
                showTooManyCaregiversAlert()
            }
        }
        // Only hides the card and the keyboard; any text already typed is left in the field.
        mViewHolder.closeEnterEmailCard.setOnClickListener { view ->
            mViewHolder.enterEmailCard.visibility = View.GONE
            hideSoftKeyboard(requireActivity(), mViewHolder.emailEditBox)
        }
    }

    /**
     * Created with the fragment, before initUI registers it, so the same instance can later be
     * removed in onDestroyView.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            // A null Editable becomes the string "null", which fails the email pattern and
            // disables the button.
            val caregiverEmail = s.toString()
            disableEnableAddButton(isValidEmail(caregiverEmail))
        }
    }

    private fun disableEnableAddButton(isValid: Boolean) {
        mViewHolder.addBtn.isEnabled = isValid
    }

    private fun isValidEmail(s: String): Boolean {
        // True only if the whole string matches Patterns.EMAIL_ADDRESS; an empty string gives
        // false.
        return !TextUtils.isEmpty(s) && Patterns.EMAIL_ADDRESS.matcher(s).matches()
    }

    private fun showCaregiversList() {
        // Each RecyclerView needs its own LinearLayoutManager, because a layout manager can be
        // attached to only one view.
        val linearLayoutManager = LinearLayoutManager(requireActivity() as Context)
        mViewHolder.fullyPairedCaregiversListView.layoutManager = linearLayoutManager
        mViewHolder.fullyPairedCaregiversListView.setHasFixedSize(true)
        // The Boolean argument separates the fully paired list (true) from the partial one
        // (false); both send removal clicks to clickToRemoveCaregiver.
        adapterFullyPaired = CaregiversAdapter(true) { callbackRecord: PairingBase.PairingRecord -> clickToRemoveCaregiver(callbackRecord) }
        mViewHolder.fullyPairedCaregiversListView.adapter = adapterFullyPaired
        adapterFullyPaired.notifyDataSetChanged()


        val linearLayoutManager2 = LinearLayoutManager(requireActivity() as Context)
        mViewHolder.partiallyPairedCaregiversListView.layoutManager = linearLayoutManager2
        mViewHolder.partiallyPairedCaregiversListView.setHasFixedSize(true)
        adapterPartiallyPaired = CaregiversAdapter(false) { callbackRecord: PairingBase.PairingRecord -> clickToRemoveCaregiver(callbackRecord) }
        mViewHolder.partiallyPairedCaregiversListView.adapter = adapterPartiallyPaired
        adapterPartiallyPaired.notifyDataSetChanged()
    }

    private fun createEmailListCaregiver(pairingRecordsList: List<PairingBase.PairingRecord>): List<String> {
        return pairingRecordsList.map { it.caregiver_email }
    }

    /**
     * Exact string comparison: the input is trimmed and lowercased, but the stored emails are
     * compared as they are.
     */
    private fun isEmailDuplicate(emailToCheck: String, recordsList: List<PairingBase.PairingRecord>): Boolean {
        val caregiverEmailList = createEmailListCaregiver(recordsList)
        return caregiverEmailList.contains(emailToCheck)
    }
    private fun showWarningDialogToAuthorizeCaregiver(v: View) {
        // The address is normalized the same way as in addEmailClicked, so the duplicate check and
        // the invite see the same string.
        val caregiverEmail = mViewHolder.caregiverEmailTextView.editText?.text.toString().trim().lowercase()
        if (!isEmailDuplicate(caregiverEmail, repPairingInfo.allPairingRecordList)) {
            val warningMessage = getString(R.string.warning_authorize_caregiver, caregiverEmail)
            AlertDialog.Builder(requireContext())
                    .setMessage(warningMessage)
                    .setPositiveButton(R.string.string_yes) { _, _ -> addEmailClicked(v) }
                    .setNegativeButton(R.string.string_no) { _, _ -> }.show()
        } else {
            // For a duplicate, the alert is shown and the field is cleared and unfocused at once,
            // without waiting for OK.
            AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.duplicate_email_message))
                    .setPositiveButton(R.string.ok) { dialog: DialogInterface, _: Int -> dialog.dismiss() }.show()
            hideSoftKeyboard(requireActivity(), v)
            mViewHolder.caregiverEmailTextView.editText?.text?.clear()
            mViewHolder.caregiverEmailTextView.clearFocus()
        }
    }

    /**
     * A fully paired record gets a three-way dialog: Cancel, remove entirely, or downgrade to
     * partial. The SendBird user is deleted only when the backend call returns true, and a
     * downgrade also sends a ToPartialPairing log event. A partial record gets a plain yes/no
     * confirmation instead.
     */
    fun clickToRemoveCaregiver(record: PairingBase.PairingRecord) {
        if(!record.isPartiallyPaired()) {
            appLogger.i(LOG_TAG, "Record is not partial, show tri action unpair dialog")
            PatientApplication.instance.applicationScope.launch {
                val builder = UnPairDialogBuilder(requireContext())
                val action = builder.showDialog(R.string.unpair_patient_alert_title, R.string.unpair_patient_alert_message)
                when(action) {
                    UnPairDialogBuilder.UnpairAction.Cancel -> {  /* nothing to do */ }
                    UnPairDialogBuilder.UnpairAction.Full -> {
                        val removedRecord = backendHelper.removePairingRecordFromPatient(record)
                        if(removedRecord) {
                            removeCaregiverSendBirdUser(record.caregiver_email)
                        }
                    }
                    UnPairDialogBuilder.UnpairAction.Partial -> {
                        val didCompleteRecordToPartial = backendHelper.convertPairingRecordToPartial(record)
                        if(didCompleteRecordToPartial) {
                            removeCaregiverSendBirdUser(record.caregiver_email)
                            backendHelper.sendLoggingTableFromPatient(EventType.ToPartialPairing, HashMap<String,String>())
                        }
                    }
                }
            }
        } else {
            appLogger.i(LOG_TAG, "Record is partial, delete it.")
            val cgEmail = record.caregiver_email
            val messageText = getString(R.string.warning_remove_caregiver, cgEmail)
            showWarningDialogToRemoveCaregiver(messageText, record)
        }
    }

    private suspend fun removeCaregiverSendBirdUser(caregiverEmail: String) {
        val userId = "Cg: $caregiverEmail"
        sendBirdApiPlatformHelper.deleteSendBirdUnpairedUser(userId)
    }

    private fun showWarningDialogToRemoveCaregiver(dialogMessage: String, pairingRecord: PairingBase.PairingRecord) {
        AlertDialog.Builder(requireContext())
                .setMessage(dialogMessage)
                .setPositiveButton(R.string.string_yes) { _, _ ->
                    PatientApplication.instance.applicationScope.launch {
                        // The two calls run one after the other in the same coroutine; the
                        // SendBird deletion follows once unpairCaregiver returns, with no check of
                        // its outcome.
                        unpairCaregiver(pairingRecord)
                        removeCaregiverSendBirdUser(pairingRecord.caregiver_email)
                    }
                }
                .setNegativeButton(R.string.string_no) { _, _ -> }.show()
    }

    /**
     * Looks up each view once per inflated layout; a new instance is built in each onViewCreated,
     * so the references never outlive their view.
     */
    class ViewHolder internal constructor(view: View) {
        internal val caregiverEmailTextView: TextInputLayout = view.findViewById(R.id.caregiver_email)
        internal val fullyPairedCaregiversListCard: CardView = view.findViewById(R.id.fully_pairings_card)
        internal val partiallyPairedCaregiversListCard: CardView = view.findViewById(R.id.partial_pairings_card)
        internal val allPairingsCard: CardView = view.findViewById(R.id.all_pairings_card)
        internal val addBtn: Button = view.findViewById(R.id.add_button)
        internal val fullyPairedCaregiversListView: RecyclerView = view.findViewById(R.id.fully_paired_caregivers_listview)
        internal val partiallyPairedCaregiversListView: RecyclerView = view.findViewById(R.id.partially_paired_caregivers_listview)
        internal val addNewCaregiversBtn: Button = view.findViewById(R.id.caregivers_add_new_caregiver)
        internal val enterEmailCard: CardView = view.findViewById(R.id.enter_email_card)
        internal val closeEnterEmailCard: ImageButton = view.findViewById(R.id.close_email_card_button)
        internal val emailEditBox: TextInputEditText = view.findViewById(R.id.email)
        internal val pendingRequestCard:View  = view.findViewById(R.id.pending_request_card)
        internal val addEmailTitle: TextView = view.findViewById(R.id.add_email_title)
    }

    private fun hideSoftKeyboard(activity: Activity, view: View) {
        // The safe cast leaves the manager null if the service is missing, and hiding then does
        // nothing; flag 0 means no extra hide options.
        val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun showSoftKeyboard(activity: Activity, editText: TextInputEditText) {
        val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
        // SHOW_IMPLICIT requests the keyboard without forcing it, so the system may decline to
        // show it.
        inputMethodManager?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }
}
