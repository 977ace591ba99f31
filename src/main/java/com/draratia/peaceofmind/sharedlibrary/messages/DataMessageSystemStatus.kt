/*
 * Reports which device and app prerequisites are in place. It holds five Boolean flags (reporting,
 * fitness app installed, GPS, Bluetooth, battery optimization) and four permission states held as
 * PermissionStatus values. The annotations map each field to its Firestore and Gson key, so
 * misGPSEnabled is stored as isGPSEnabled. Unlike the other message types here, it defines equals
 * and hashCode over exactly these nine fields. So two status objects with the same flags and
 * permissions compare equal even if their inherited DataMessageBase fields differ.
 */
package com.draratia.peaceofmind.sharedlibrary.messages

import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

class DataMessageSystemStatus : DataMessageBase {

    @JvmField
    @PropertyName("isPatientReporting")
    @SerializedName("isPatientReporting")
    var mIsPatientReporting : Boolean

    @JvmField
    @PropertyName("isGoogleFitnessInstalled")
    @SerializedName("isGoogleFitnessInstalled")
    var mIsGoogleFitnessInstalled : Boolean

    @JvmField
    @PropertyName("isGPSEnabled")
    @SerializedName("isGPSEnabled")
    var misGPSEnabled : Boolean

    @JvmField
    @PropertyName("isBlueToothEnabled")
    @SerializedName("isBlueToothEnabled")
    var mIsBluetoothEnabled : Boolean

    @JvmField
    @PropertyName("isBatteryOptimizationDisabled")
    @SerializedName("isBatteryOptimizationDisabled")
    var mIsBatteryOptimizationDisabled : Boolean


    /**
     * The four permission fields are typed PermissionStatus rather than Boolean, even though their
     * names and keys read like yes/no flags.
     */
    @JvmField
    @PropertyName("isFitnessPermissionAccepted")
    @SerializedName("isFitnessPermissionAccepted")
    var mIsFitnessPermissionAccepted : PermissionStatus

    @JvmField
    @PropertyName("isLocationPermissionAccepted")
    @SerializedName("isLocationPermissionAccepted")
    var mIsLocationPermissionAccepted : PermissionStatus

    @JvmField
    @PropertyName("isAudioRecordingPermissionAccepted")
    @SerializedName("isAudioRecordingPermissionAccepted")
    var mIsAudioRecordingPermissionAccepted : PermissionStatus

    @JvmField
    @PropertyName("isActivityRecognitionPermissionAccepted")
    @SerializedName("isActivityRecognitionPermissionAccepted")
    var mIsActivityRecognitionPermissionAccepted : PermissionStatus


    constructor(isPatientReporting: Boolean,
                isGoogleFitnessInstalled: Boolean,
                isGPSEnabled : Boolean,
                isBluetoothEnabled : Boolean,
                isBatteryOptimizationDisabled : Boolean,
                isFitnessPermissionAccepted: PermissionStatus,
                isLocationPermissionAccepted: PermissionStatus,
                isAudioRecordingPermissionAccepted: PermissionStatus,
                isActivityRecognitionPermissionAccepted: PermissionStatus) {

        this.mIsPatientReporting = isPatientReporting
        this.mIsGoogleFitnessInstalled = isGoogleFitnessInstalled
        this.misGPSEnabled = isGPSEnabled
        this.mIsBluetoothEnabled = isBluetoothEnabled
        this.mIsBatteryOptimizationDisabled = isBatteryOptimizationDisabled
        this.mIsFitnessPermissionAccepted = isFitnessPermissionAccepted
        this.mIsLocationPermissionAccepted = isLocationPermissionAccepted
        this.mIsAudioRecordingPermissionAccepted = isAudioRecordingPermissionAccepted
        this.mIsActivityRecognitionPermissionAccepted = isActivityRecognitionPermissionAccepted
    }

    // The default constructor needed by Firestore
    constructor() {
        // Every flag starts false and every permission starts as PermissionStatus.Denied. When
        // Firestore fills an object from a document that lacks some key, that field keeps this off
        // or denied value.
        this.mIsPatientReporting = false
        this.mIsGoogleFitnessInstalled = false
        this.misGPSEnabled = false
        this.mIsBluetoothEnabled = false
        this.mIsBatteryOptimizationDisabled = false
        this.mIsFitnessPermissionAccepted = PermissionStatus.Denied
        this.mIsLocationPermissionAccepted = PermissionStatus.Denied
        this.mIsAudioRecordingPermissionAccepted  = PermissionStatus.Denied
        this.mIsActivityRecognitionPermissionAccepted  = PermissionStatus.Denied
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes instead of using an is check means a subclass instance never
        // equals a plain DataMessageSystemStatus, which keeps equals symmetric.
        if (javaClass != other?.javaClass) return false

        // This cast cannot fail, because the class check above has already passed.
        other as DataMessageSystemStatus

        // All nine fields are compared one by one. Inherited state such as timeGenerated or
        // importance is not compared, and super.equals is never called.
        if (mIsPatientReporting != other.mIsPatientReporting) return false
        if (mIsGoogleFitnessInstalled != other.mIsGoogleFitnessInstalled) return false
        if (misGPSEnabled != other.misGPSEnabled) return false
        if (mIsBluetoothEnabled != other.mIsBluetoothEnabled) return false
        if (mIsBatteryOptimizationDisabled != other.mIsBatteryOptimizationDisabled) return false
        if (mIsFitnessPermissionAccepted != other.mIsFitnessPermissionAccepted) return false
        if (mIsLocationPermissionAccepted != other.mIsLocationPermissionAccepted) return false
        if (mIsAudioRecordingPermissionAccepted != other.mIsAudioRecordingPermissionAccepted) return false
        if (mIsActivityRecognitionPermissionAccepted != other.mIsActivityRecognitionPermissionAccepted) return false

        return true
    }

    /**
     * Folds the same nine fields as equals using the usual 31 multiplier, so equal objects always
     * hash alike. For example, Boolean hashes are 1231 for true and 1237 for false. Two false
     * leading flags give 1237, then 31 * 1237 + 1237 = 39584 after the second step. Later steps
     * may overflow Int and wrap, which is harmless for hashing.
     */
    override fun hashCode(): Int {
        var result = mIsPatientReporting.hashCode()
        result = 31 * result + mIsGoogleFitnessInstalled.hashCode()
        result = 31 * result + misGPSEnabled.hashCode()
        result = 31 * result + mIsBluetoothEnabled.hashCode()
        result = 31 * result + mIsBatteryOptimizationDisabled.hashCode()
        result = 31 * result + mIsFitnessPermissionAccepted.hashCode()
        result = 31 * result + mIsLocationPermissionAccepted.hashCode()
        result = 31 * result + mIsAudioRecordingPermissionAccepted.hashCode()
        result = 31 * result + mIsActivityRecognitionPermissionAccepted.hashCode()
        return result
    }

    /**
     * Unlike the other message types, this leaves out timeGenerated and importance, so it never
     * dereferences a missing timestamp and can be logged at any time.
     */
    override fun toString(): String {
        return "DataMessageSystemStatus {" +
                "mIsPatientReporting=" + mIsPatientReporting +
                ", mIsGoogleFitnessInstalled=" + mIsGoogleFitnessInstalled +
                ", misGPSEnabled=" + misGPSEnabled +
                ", mIsBluetoothEnabled=" + mIsBluetoothEnabled +
                ", mIsBatteryOptimizationDisabled = " + mIsBatteryOptimizationDisabled +
                ", mIsFitnessPermissionAccepted=" + mIsFitnessPermissionAccepted +
                ", mIsLocationPermissionAccepted=" + mIsLocationPermissionAccepted +
                ",  mIsAudioRecordingPermissionAccepted=" + mIsAudioRecordingPermissionAccepted  +
                 ", mIsActivityRecognitionPermissionAccepted=" + mIsActivityRecognitionPermissionAccepted  +
                " }"
    }

}
