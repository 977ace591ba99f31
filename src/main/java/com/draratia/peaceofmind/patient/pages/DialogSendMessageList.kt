/*
 * Builds a debug dialog whose form lets a tester create one data message per button press and send
 * it into the patient message queue, as a sensor would. onCreateDialog inflates a data-binding
 * layout and wires every input widget through setupUi. Each press then goes to
 * filterbuttonsClicked, which passes to sendMessageForType, which passes to
 * createPushNotificationsForDebugMessages. That chain reads the widgets, builds the matching
 * message, adjusts its importance and notification flags, queues it with the scheduler, shows a
 * system banner for it, then toasts the result. Widget fields are lateinit and shared by all these
 * steps, so setupUi must have run before any click is handled.
 */
package com.draratia.peaceofmind.patient.pages

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.DialogFragment

import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.databinding.DialogSendMessageListBinding
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageActivity
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBattery
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBeacon
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageEnvironment
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageExtremeWeather
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageFall
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageFitness
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageGPS
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageHeartbeat
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageInactivity
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageLocationChange
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageNetworkStatus
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageNightMotion
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageServiceLifecycle
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageSleep
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageStress
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageWeather
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageWorn
import com.draratia.peaceofmind.sharedlibrary.messages.Importance
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.messages.NetworkStatus
import com.draratia.peaceofmind.sharedlibrary.messages.NetworkType
import com.draratia.peaceofmind.sharedlibrary.messages.Urgency
import com.draratia.peaceofmind.sharedlibrary.messages.UserActivityType
import com.draratia.peaceofmind.sharedlibrary.messages.WeatherAlert
import com.draratia.peaceofmind.sharedlibrary.messages.WeatherAlertTimeSegment
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.makeToast
import com.draratia.peaceofmind.sharedlibrary.utils.temperatureForLocale
import com.draratia.peaceofmind.sharedlibrary.utils.toTimestamp
import com.google.firebase.Timestamp

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.java.KoinJavaComponent
import org.threeten.bp.Clock
import org.threeten.bp.ZonedDateTime

/**
 * This debug dialog lets each button send one DataMessageBase through the given scheduler,
 * mimicking what sensors would produce. The default lets the system re-create the dialog after a
 * rotation or a process restore.
 */
class DialogSendMessageList(private val messageScheduler: PatientMessageScheduler = KoinJavaComponent.get(PatientMessageScheduler::class.java))
    : DialogFragment(), KoinComponent {

    /**
     * Resolved lazily through Koin, so the logger is only looked up the first time a click is
     * logged.
     */
    private val appLogger: AppLogger by inject()

    /**
     * Root of the inflated binding, kept so setupUi can find each input under it; it stays null
     * until onCreateDialog runs.
     */
    private var dialogRoot: View? = null

    lateinit var mBeaconMessageEditText: EditText

    lateinit var mEnvironmentLightEditText: EditText

    lateinit var mEnvironmentPressureEditText: EditText

    /**
     * Shows the labels set in setupActivitySpinner, and sendMessageForType turns the selected
     * label back into a UserActivityType with valueOf.
     */
    lateinit var mActivitySpinner: AppCompatSpinner

    /**
     * Parsed with Integer.parseInt, so text such as 3.5 fails and produces a toast instead of a
     * fall message.
     */
    lateinit var mFallEditText: EditText

    /**
     * Parsed as a Float of hours slept, and a value under 7 marks the sleep message as poor.
     */
    lateinit var mSleepEditText: EditText

    /**
     * Passed on as raw text and never parsed, so any text is accepted for the weather message.
     */
    lateinit var mWeatherTemperatureEditText: EditText

    /**
     * Parsed with Integer.parseInt as the battery level, which also fills the battery banner
     * title.
     */
    lateinit var mBatteryEditText: EditText

    lateinit var mIsChargingCheckBox: AppCompatCheckBox

    lateinit var mIsPluggedCheckBox: AppCompatCheckBox

    lateinit var mGpsLatitude: EditText
    lateinit var mGpsLongitude: EditText

    /**
     * Coordinates for the location change message, where the same text is parsed again with
     * offsets added to build a second coordinate pair.
     */
    lateinit var mLocationChangeLatitude: EditText
    lateinit var mLocationChangeLongitude: EditText

    /**
     * Its checked state chooses between the worn and not-worn banner title, body and icon.
     */
    lateinit var mIsWornCheckBox: AppCompatCheckBox

    /**
     * Labels come from setupNetworkStatusSpinner and are converted with NetworkStatus.valueOf.
     */
    lateinit var mNetworkStatusSpinner: AppCompatSpinner

    /**
     * Labels come from setupNetworkTypeSpinner and are converted with NetworkType.valueOf.
     */
    lateinit var mNetworkTypeSpinner: AppCompatSpinner

    /**
     * Parsed as an Int number of hours, which later fills the inactivity banner title.
     */
    lateinit var mIntactivityHours: EditText

    /**
     * Parsed as a Float for the first stress value, while the other four stress values are fixed.
     */
    lateinit var mStressLevelEditText: EditText

    /**
     * Binding this fragment as the layout's viewmodel lets layout expressions reach its public
     * members such as filterbuttonsClicked, and setting the lifecycle owner ties bound values to
     * this fragment's lifecycle.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val binding = DialogSendMessageListBinding.inflate(requireActivity().layoutInflater, null, false)
        binding.viewmodel = this
        binding.lifecycleOwner = this

        // Stored before setupUi so the widget lookups and the dialog view use one inflated tree.
        // The non-null assertion below holds because this assignment comes first.
        dialogRoot = binding.root
        val builder = AlertDialog.Builder(activity as Context, R.style.MessageListDialogTheme)
            .setView(dialogRoot)

        // Must run before the dialog is returned, because every click path reads the lateinit
        // widget fields that setupUi assigns.
        setupUi(dialogRoot!!)
        return builder.create()
    }

    /**
     * Here we handle clicks on all buttons
     */
    fun filterbuttonsClicked(view: View) {
        // The cast expects the clicked view to be a Button, and its label doubles as the message
        // type name.
        val b = view as Button
        appLogger.i(LOG_TAG, "button is pressed  for view ${b.text}")
        // valueOf needs the button label to equal a MessageType constant name exactly. Any other
        // label throws IllegalArgumentException, which the catch below does not handle.
        val messageType: MessageType = MessageType.valueOf(b.text.toString())
        try {
            sendMessageForType(messageType)
        } catch (e: NumberFormatException) {
            appLogger.d(LOG_TAG, "invalid numeric input for messageType = ${messageType.name}")
            makeToast(requireContext(), "Invalid number for messageType = ${messageType.name}", Toast.LENGTH_LONG)
        }
    }

    /**
     * Builds one message from the form, sets importance and force flags per type, marks it
     * SendNow, queues it and then raises its debug banner. For example, pressing BatteryMessage
     * with 15 typed and both boxes ticked queues DataMessageBattery(15, true, true) with
     * forceNotification set, so the battery banner appears.
     */
    private fun sendMessageForType(messageType: MessageType) {
        // A lateinit local lets each branch assign it once, and since every branch including else
        // assigns it, it is always set when read after the when.
        lateinit var messageToSend: DataMessageBase
        when (messageType) {
            MessageType.HeartbeatMessage -> {
                val originalMessage = DataMessageHeartbeat()
                messageToSend = originalMessage
            }
            MessageType.ActivityMessage -> {
                // selectedItem is one of the four activity labels, converted back to the enum by
                // its name.
                val activityType: UserActivityType = UserActivityType.valueOf(mActivitySpinner.selectedItem.toString())
                val originalMessage = DataMessageActivity(activityType)
                messageToSend = originalMessage
            }
            MessageType.FallMessage -> {
                val gyroMaximum = Integer.parseInt(mFallEditText.text.toString())
                val originalMessage = DataMessageFall(gyroMaximum)
                messageToSend = originalMessage
            }
            MessageType.SleepMessage -> {
                // For example, typing 6.5 gives 6.5 < 7.0, so the message is flagged poor and the
                // banner later uses the bad-sleep text, while 7 or more gives the good-sleep text.
                val didSleepPoorly: Boolean = mSleepEditText.text.toString().toFloat() < 7.0f
                // The same text is parsed a second time for the first argument, and both
                // timestamps come from the current time in the system default zone. The remaining
                // arguments are fixed values.
                val originalMessage = DataMessageSleep(
                    mSleepEditText.text.toString().toFloat(),
                    ZonedDateTime.now(Clock.systemDefaultZone()).toTimestamp(),
                    ZonedDateTime.now(Clock.systemDefaultZone()).toTimestamp(),
                    0f,
                    didSleepPoorly,
                    mutableListOf(0, 0, 0, 0, 0, 0, 0, 3, 3, 1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 6, 7, 8, 0)
                )
                messageToSend = originalMessage
            }
            MessageType.BatteryMessage -> {
                val batteryLevel = Integer.parseInt(mBatteryEditText.text.toString())
                val isCharging: Boolean = mIsChargingCheckBox.isChecked
                val isPlugged: Boolean = mIsPluggedCheckBox.isChecked
                val originalMessage = DataMessageBattery(batteryLevel, isCharging, isPlugged)
                messageToSend = originalMessage
            }
            MessageType.BeaconMessage -> {
                // The typed number fills the second and fifth one-element lists, and the text,
                // 2222 and 222222 entries are fixed.
                val originalMessage = DataMessageBeacon(listOf("Fake message"),
                    listOf(mBeaconMessageEditText.text.toString().toDouble()),
                    listOf(2222),
                    listOf(222222),
                    listOf(mBeaconMessageEditText.text.toString().toDouble()))
                messageToSend = originalMessage
            }
            MessageType.EnvironmentMessage -> {
                val originalMessage = DataMessageEnvironment(
                    mEnvironmentLightEditText.text.toString().toDouble(),
                    mEnvironmentPressureEditText.text.toString().toDouble()
                )
                messageToSend = originalMessage
            }
            MessageType.WeatherMessage -> {
                // Only the first argument comes from the form, as raw text, and every other
                // argument is a fixed string.
                val originalMessage = DataMessageWeather(
                    mWeatherTemperatureEditText.text.toString(),
                    "7",
                    "60",
                    "1020",
                    "US",
                    "Seattle",
                    "WA",
                    "sunny",
                    "https://weather.ls.hereapi.com/static/weather/icon/17.png",
                    "Clear Sky"
                )
                messageToSend = originalMessage
            }
            MessageType.FitnessMessage -> {
                // Built only from fixed values, so this branch cannot hit the
                // NumberFormatException path.
                val originalMessage = DataMessageFitness(7769,
                    0.02,
                    listOf(234, 543, 268, 344, 342, 0, 111, 0, 0, 0, 0, 0, 0, 334, 3242, 523, 234, 0, 0, 0, 0, 0, 0),
                    listOf(3456, 4798, 2353, 3245, 7996, 3464, 3644))
                messageToSend = originalMessage
            }
            MessageType.WornMessage -> {
                val originalMessage = DataMessageWorn(mIsWornCheckBox.isChecked)
                messageToSend = originalMessage
            }
            MessageType.GPSMessage -> {
                // Stamped with the current Firebase Timestamp. Only latitude and longitude come
                // from the form, and the other arguments are zero or null.
                val originalMessage = DataMessageGPS(
                    Timestamp.now(),
                    mGpsLatitude.text.toString().toDouble(),
                    mGpsLongitude.text.toString().toDouble(),
                    0.0,
                    0.0,
                    null,
                    null)
                messageToSend = originalMessage
            }
            MessageType.LocationChangeMessage -> {
                // The fifth and sixth arguments repeat the typed coordinates with 0.2 and 0.3
                // added. Entering 10.0 and 20.0 therefore sends 10.0, 20.0 and also 10.2, 20.3,
                // with the remaining arguments fixed.
                val originalMessage = DataMessageLocationChange(
                    Timestamp.now(),
                    mLocationChangeLatitude.text.toString().toDouble(),
                    mLocationChangeLongitude.text.toString().toDouble(),
                    0.0,
                    mLocationChangeLatitude.text.toString().toDouble() + 0.2,
                    mLocationChangeLongitude.text.toString().toDouble() + 0.3,
                    0.0,
                    999.0,
                    true,
                    2300,
                    false)
                messageToSend = originalMessage
            }
            MessageType.NetworkStatusMessage -> {
                // Both spinners are converted by label name, and the last two arguments are fixed.
                val originalMessage = DataMessageNetworkStatus(
                    NetworkStatus.valueOf(mNetworkStatusSpinner.selectedItem.toString()),
                    NetworkType.valueOf(mNetworkTypeSpinner.selectedItem.toString()),
                    "Khachapuri Wifi 20",
                    4)
                messageToSend = originalMessage
            }
            MessageType.ServiceLifecycleMessage -> {
                val originalMessage = DataMessageServiceLifecycle(true, false)
                messageToSend = originalMessage
            }
            MessageType.InactivityMessage -> {
                // Non-integer hour text throws NumberFormatException here, which
                // filterbuttonsClicked catches.
                val originalMessage = DataMessageInactivity(Integer.parseInt(mIntactivityHours.text.toString()))
                messageToSend = originalMessage
            }
            MessageType.NightMotionMessage -> {
                val originalMessage = DataMessageNightMotion(true)
                messageToSend = originalMessage
            }
            MessageType.StressMessage -> {
                // Only the first value is typed, and the rest stay 3, 4, 5 and 6.
                val originalMessage = DataMessageStress(mStressLevelEditText.text.toString().toFloat(),
                    3f,
                    4f,
                    5f,
                    6f)
                messageToSend = originalMessage
            }
            MessageType.ExtremeWeatherMessage -> {
                // One fixed alert with two time segments, so the extreme weather banner later
                // builds its body from exactly one description entry.
                val alertList: List<WeatherAlert> = listOf(
                    WeatherAlert(
                        32,
                        "Small Craft Advisory Anticipated",
                        listOf(
                            WeatherAlertTimeSegment(
                                "M",
                                "1"
                            ),
                            WeatherAlertTimeSegment(
                                "E",
                                "3"
                            )
                        )
                    )
                )

                messageToSend = DataMessageExtremeWeather(
                    "Armenia",
                    "Yerevan",
                    "Arabkir",
                    alertList,
                    4)
            }
            else -> {
                // Default message.
                val originalMessage = DataMessageHeartbeat()
                // Types without a branch above fall back to a heartbeat, so the toast then reports
                // HeartbeatMessage rather than the pressed type.
                messageToSend = originalMessage
            }
        }

        // Flags are set after the when so they apply to whichever object was built.
        // createPushNotificationsForDebugMessages shows battery, stress and extreme weather
        // banners only when forceNotification is true, so dropping those assignments would silence
        // them.
        if (messageType === MessageType.FallMessage) messageToSend.importance =
            Importance.Warning
        if (messageType === MessageType.ActivityMessage) messageToSend.forceNotification =
            true
        if (messageType === MessageType.StressMessage) {
            messageToSend.importance = Importance.Warning
            messageToSend.forceNotification = true
        }
        // Extreme weather is the only type raised to Emergency importance here.
        if (messageType === MessageType.ExtremeWeatherMessage) {
            messageToSend.importance = Importance.Emergency
            messageToSend.forceNotification = true
        }

        if (messageType === MessageType.BatteryMessage) {
            messageToSend.forceNotification = true
        }

        // Every message from this dialog is marked SendNow, whatever its type.
        messageToSend.urgency = Urgency.SendNow

        // Actually add this message to the queue.
        messageScheduler.addMessageToSendQueue(messageToSend)
        // Receives the same object that was just queued, so the banner sees the flags set above.
        createPushNotificationsForDebugMessages(messageToSend)
        // Uses the built message's type rather than the pressed one, and the two differ only when
        // the else branch substituted a heartbeat.
        makeToast(requireContext(), "Message is send for messageType = ${messageToSend.messageType.name}", Toast.LENGTH_LONG)
    }

    /**
     * This will set the push notifications for DataMessages that are sent as buttons by user.
     * This way buttons will generate system banner notifications for the same values as returning from sensors
     */
    private fun createPushNotificationsForDebugMessages(message: DataMessageBase) {
        // Dispatches on the message's own type and casts to its concrete class. sendMessageForType
        // builds each handled type with its matching class, so these casts hold for messages from
        // this dialog.
        when (message.messageType) {
            MessageType.BeaconMessage -> {
                val msg = message as DataMessageBeacon
                // Both bounds come from the same list, and the !! assertions require that list to
                // be present and non-empty.
                val maximumTemperature = msg.mInsideTemperature?.maxOrNull()!!
                val minimumTemperature = msg.mInsideTemperature?.minOrNull()!!
                val bannerTitle = requireContext()
                    .getString(R.string.notification_beacon_title, maximumTemperature.temperatureForLocale())
                val bannerImage: String
                val bannerBody: String

                // The hot check is tried first. A maximum of 30 passes 27.77 and shows the sunny
                // banner. Otherwise a minimum of 10 is at most 14.44 and shows the snowflake
                // banner. A lone value of 20 matches neither and sends nothing.
                if (maximumTemperature >= 27.77) {
                    bannerImage = "ic_sunny"
                    bannerBody = requireContext().getString(R.string.notification_beacon_body_hot)
                    messageScheduler.sendAppropriatePushNotification(bannerTitle,
                                                                     bannerBody,
                                                                     msg.messageType,
                                                                     bannerImage,
                                                                     message.messageId,
                                                                     true,
                                                                     true)
                } else if (minimumTemperature <= 14.44) {
                    bannerImage = "ic_snowflake"
                    bannerBody = requireContext().getString(R.string.notification_beacon_body_cold)
                    messageScheduler.sendAppropriatePushNotification(bannerTitle,
                                                                     bannerBody,
                                                                     msg.messageType,
                                                                     bannerImage,
                                                                     message.messageId,
                                                                     true,
                                                                     true)
                }
                // nothing to do really for median temperature.  Only extreme values should send tile notifications.
            }
            MessageType.ActivityMessage -> {
                val msg = message as DataMessageActivity

                // All activities share one title, and only the body text and icon vary.
                val bannerTitle : String = requireContext().getString(R.string.notification_activity_title_other)
                val bannerBody : String
                val bannerImage : String

                // Idle and Unknown share the idle text, and any other constant throws
                // IllegalStateException, which filterbuttonsClicked does not catch. The spinner
                // offers InVehicle, Walking, Running and Idle, all of which are handled.
                when (msg.detectedActivity) {
                    UserActivityType.InVehicle -> {
                        bannerBody = requireContext().getString(R.string.notification_activity_body_vehicle)
                        bannerImage = "ic_car"
                    }
                    UserActivityType.Walking -> {
                        bannerBody = requireContext().getString(R.string.notification_activity_body_walking)
                        bannerImage = "ic_walking"
                    }
                    UserActivityType.Running -> {
                        bannerBody = requireContext().getString(R.string.notification_activity_body_running)
                        bannerImage = "ic_run"
                    }
                    UserActivityType.Idle, UserActivityType.Unknown -> {
                        bannerBody = requireContext().getString(R.string.notification_activity_body_idle)
                        bannerImage = "ic_chair"
                    }
                    else -> throw IllegalStateException("This activity state should not be possible.")
                }
                // Unlike the sunny, cold, worn, fall and sleep calls, this one passes only five
                // arguments.
                messageScheduler.sendAppropriatePushNotification(bannerTitle,
                                                                 bannerBody,
                                                                 MessageType.ActivityMessage,
                                                                 bannerImage,
                                                                 message.messageId)
            }
            MessageType.BatteryMessage -> {
                val msg = message as DataMessageBattery
                // sendMessageForType sets forceNotification on every battery message it builds, so
                // this check passes for messages from this dialog.
                if (msg.forceNotification) {
                    // The title is formatted with the battery level, for example the 15 typed in
                    // the form.
                    val bannerTitle: String = requireContext().
                    getString(R.string.notification_battery_title, msg.mBatteryLevel)
                    val bannerBody: String = requireContext().getString(R.string.notification_battery_body)
                    val bannerImage = "ic_battery_low"
                    messageScheduler.sendAppropriatePushNotification(bannerTitle,
                                                                     bannerBody,
                                                                     msg.messageType,
                                                                     bannerImage,
                                                                     message.messageId)
                }
            }
            MessageType.WornMessage -> {
                val msg = message as DataMessageWorn
                val bannerTitle: String
                val bannerBody: String
                val bannerImage: String

                if (msg.mIsDeviceWorn) {
                    bannerTitle = requireContext().getString(R.string.notification_worn_title_worn)
                    bannerBody = requireContext().getString(R.string.notification_worn_body_worn)
                    bannerImage = "ic_phone_on"
                } else {
                    bannerTitle = requireContext().getString(R.string.notification_worn_title_not_worn)
                    bannerBody = requireContext().getString(R.string.notification_worn_body_not_worn)
                    bannerImage = "ic_phone_off"
                }
                // Unlike the other calls here, the last argument is false, while the one before it
                // is true.
                messageScheduler.sendAppropriatePushNotification(bannerTitle, bannerBody, msg.messageType,
                    bannerImage, message.messageId, true, false)
            }
            MessageType.FallMessage -> {
                val msg = message as DataMessageFall
                // The fall banner uses fixed strings and icon, and reads no field of the message
                // besides its type and id.
                messageScheduler.sendAppropriatePushNotification(requireContext().getString(R.string.notification_fall_title),
                                                                 requireContext().getString(R.string.notification_fall_body),
                                                                 msg.messageType,
                                                                 "ic_warning",
                                                                 message.messageId,
                                                                 false,
                                                                 true)
            }
            MessageType.StressMessage -> {
                val msg = message as DataMessageStress
                val bannerTitle: String = requireContext().getString(R.string.notification_stress_title)
                val bannerBody: String = requireContext().getString(R.string.notification_stress_body)
                val bannerImage = "ic_trending_up"
                // As with battery, sendMessageForType always sets this flag for stress messages,
                // so the banner is shown.
                if(msg.forceNotification) {
                    messageScheduler.sendAppropriatePushNotification(bannerTitle,
                                                                     bannerBody,
                                                                     msg.messageType,
                                                                     bannerImage,
                                                                     message.messageId)
                }
            }
            MessageType.SleepMessage -> {
                val msg = message as DataMessageSleep
                var bannerBody: String
                // mPoorSleep came from comparing the typed hours with 7 in sendMessageForType.
                if(msg.mPoorSleep){
                    bannerBody = requireContext().getString(R.string.notification_sleep_body_bad)
                }else{
                    bannerBody = requireContext().getString(R.string.notification_sleep_body_good)
                }
                messageScheduler.sendAppropriatePushNotification(requireContext().getString(R.string.notification_sleep_title),
                                                                 bannerBody,
                                                                 msg.messageType,
                                                                 "ic_sleep",
                                                                 message.messageId,
                                                                 true,
                                                                 true)
            }
            MessageType.LocationChangeMessage -> {
                val msg = message as DataMessageLocationChange
                // The location change banner uses fixed strings and never reads the coordinates.
                messageScheduler.sendAppropriatePushNotification(requireContext().getString(R.string.notification_locationchange_title),
                                                                 requireContext().getString(R.string.notification_locationchange_body),
                                                                 msg.messageType,
                                                                 "ic_location",
                                                                 message.messageId,
                                                                 true,
                                                                 true)
            }
            MessageType.NightMotionMessage -> {
                val msg = message as DataMessageNightMotion
                messageScheduler.sendAppropriatePushNotification(requireContext().getString(R.string.notification_nightmotion_title),
                                                                 requireContext().getString(R.string.notification_nightmotion_body),
                                                                 msg.messageType,
                                                                 "ic_awake",
                                                                 message.messageId,
                                                                 true,
                                                                 true)
            }
            MessageType.InactivityMessage -> {
                val msg = message as DataMessageInactivity
                // The title is formatted with hoursSinceLastWalk, so typing 5 puts 5 into the
                // inactivity title.
                val bannerTitle: String = requireContext().getString(R.string.inactivity_notification_title,
                                                                     msg.hoursSinceLastWalk)
                val bannerBody: String = requireContext().getString(R.string.notification_inactivity_body)
                val bannerImage = "ic_recline"
                // Passes true then false for the last two arguments, the same pattern as the worn
                // banner.
                messageScheduler.sendAppropriatePushNotification(bannerTitle,
                                                                 bannerBody,
                                                                 msg.messageType,
                                                                 bannerImage,
                                                                 message.messageId,
                                                                 true,
                                                                 false)
            }
            MessageType.ExtremeWeatherMessage -> {
                val msg = message as DataMessageExtremeWeather
                val bannerTitle: String = requireContext().getString(R.string.notification_extreme_title)
                var bannerBody: String = requireContext().getString(R.string.notification_extreme_body)

                // A non-empty alert list replaces the generic body with each alert's entry from
                // the descriptions array, indexed by alertFullDescription and followed by a period
                // and space. Two alerts with indices a and b give "desc[a]. desc[b]. ", and an
                // index past the array's end throws ArrayIndexOutOfBoundsException.
                if(!msg.mAlertList.isEmpty()) {
                    val descriptions = requireContext().resources.getStringArray(R.array.extreme_weather_descriptions)
                    bannerBody = ""
                    msg.mAlertList.forEach {
                        bannerBody += "${descriptions[it.alertFullDescription]}. "
                    }
                }
                // Always true for messages from this dialog, because sendMessageForType sets it
                // for extreme weather.
                if(msg.forceNotification) {
                    messageScheduler.sendAppropriatePushNotification(bannerTitle,
                                                                     bannerBody,
                                                                     msg.messageType,
                                                                     "ic_warning",
                                                                     message.messageId)
                }
            }
            else ->
                appLogger.d(LOG_TAG, "there are no push notifications for this type of message = ${message.messageType}")
        }
    }

    /**
     * The only place the lateinit widget fields are assigned, so any new input added to the form
     * needs its lookup here before a click can read it. The three spinners are filled first
     * through their own setup methods.
     */
    private fun setupUi(dialogRoot: View) {
        setupActivitySpinner(dialogRoot);
        setupNetworkStatusSpinner(dialogRoot)
        setupNetworkTypeSpinner(dialogRoot)
        mFallEditText = dialogRoot.findViewById(R.id.fall_message_value_edit_text)
        mSleepEditText = dialogRoot.findViewById(R.id.poor_sleep_message_value_edit_text)
        mBatteryEditText = dialogRoot.findViewById(R.id.battery_message_value_edit_text)
        mIsChargingCheckBox = dialogRoot.findViewById(R.id.battery_message_charging_checkBox)
        mIsPluggedCheckBox = dialogRoot.findViewById(R.id.battery_message_plugged_checkBox)
        mIsWornCheckBox = dialogRoot.findViewById(R.id.worn_message_checkBox)
        mBeaconMessageEditText = dialogRoot.findViewById(R.id.beacon_message_value_edit_text)
        mEnvironmentLightEditText =
            dialogRoot.findViewById(R.id.environment_message_light_edit_text)
        mEnvironmentPressureEditText =
            dialogRoot.findViewById(R.id.environment_message_pressure_edit_text)
        mGpsLatitude = dialogRoot.findViewById(R.id.gps_message_latitude_edit_text)
        mGpsLongitude = dialogRoot.findViewById(R.id.gps_message_longitude_edit_text)
        mIntactivityHours = dialogRoot.findViewById(R.id.inactivity_message_hours_edit_text)
        mLocationChangeLatitude = dialogRoot.findViewById(R.id.location_change_message_latitude_edit_text)
        mLocationChangeLongitude = dialogRoot.findViewById(R.id.location_change_longitude_edit_text)
        mStressLevelEditText = dialogRoot.findViewById(R.id.stress_message_level_edit_text)
        mWeatherTemperatureEditText =
            dialogRoot.findViewById(R.id.weather_message_temperature_edit_text)
    }

    /**
     * Each label must equal a UserActivityType constant name, because sendMessageForType converts
     * the selection with valueOf.
     */
    private fun setupActivitySpinner(dialogRoot: View) {
        val activityLabels : MutableList<String> = ArrayList()
        activityLabels.add("InVehicle")
        activityLabels.add("Walking")
        activityLabels.add("Running")
        activityLabels.add("Idle")

        mActivitySpinner = dialogRoot.findViewById(R.id.activity_message_value_spinner)
        mActivitySpinner.adapter = makeArrayAdapter(activityLabels)
    }

    /**
     * Each label must match a NetworkStatus constant name, because the network status message
     * converts the selection with valueOf.
     */
    private fun setupNetworkStatusSpinner(dialogRoot: View) {
        val labels : MutableList<String> = ArrayList()
        labels.add("Available")
        labels.add("Unavailable")
        labels.add("Lost")
        labels.add("Unknown")

        mNetworkStatusSpinner = dialogRoot.findViewById(R.id.network_status_spinner)
        mNetworkStatusSpinner.adapter = makeArrayAdapter(labels)
    }

    /**
     * Each label must match a NetworkType constant name, because the network status message
     * converts the selection with valueOf.
     */
    private fun setupNetworkTypeSpinner(dialogRoot: View) {
        val labels : MutableList<String> = ArrayList()
        labels.add("WiFi")
        labels.add("Mobile")
        labels.add("Unavailable")
        labels.add("Unknown")
        labels.add("Other")

        mNetworkTypeSpinner = dialogRoot.findViewById(R.id.network_type_spinner)
        mNetworkTypeSpinner.adapter = makeArrayAdapter(labels)
    }

    /**
     * Wraps the labels in the platform's simple spinner layouts, one for the closed spinner and
     * one for the drop-down rows. It calls requireContext, so it only works while the fragment is
     * attached.
     */
    private fun makeArrayAdapter(items: List<String>): ArrayAdapter<String> {
        val listAdapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_item, items
        )
        listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        return listAdapter;
    }

    private fun setupCloseButton() {
        dismiss()
    }
}
