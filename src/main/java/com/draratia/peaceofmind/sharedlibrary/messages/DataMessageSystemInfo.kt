/*
 * Bundles the app's version with the device's OS and hardware identifiers into one message built
 * on DataMessageBase. Each field is a public JVM field, and its annotation sets the key that
 * Firestore and Gson use, so stored data carries names like appVersionCode while the Kotlin name
 * keeps its m prefix. Senders fill every value through the nine-argument constructor.
 * Deserializers go through the empty one and then set the fields.
 */
package com.draratia.peaceofmind.sharedlibrary.messages

import com.draratia.peaceofmind.sharedlibrary.utils.toLocalDateTime
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

class DataMessageSystemInfo : DataMessageBase {

    /**
     * The numeric version code is held as a Long, and the empty constructor leaves it 0. Every
     * string field starts as an empty string, never null.
     */
    @JvmField
    @PropertyName("appVersionCode")
    @SerializedName("appVersionCode")
    var mAppVersionCode : Long

    @JvmField
    @PropertyName("appVersion")
    @SerializedName("appVersion")
    var mAppVersion : String

    @JvmField
    @PropertyName("osReleaseName")
    @SerializedName("osReleaseName")
    var mOsReleaseName : String

    @JvmField
    @PropertyName("osCodeName")
    @SerializedName("osCodeName")
    var mOsCodeName : String

    @JvmField
    @PropertyName("osVersion")
    @SerializedName("osVersion")
    var mOsVersion : String

    @JvmField
    @PropertyName("osIncrVersion")
    @SerializedName("osIncrVersion")
    var mOsIncrVersion : String

    @JvmField
    @PropertyName("manufacturer")
    @SerializedName("manufacturer")
    var mManufacturer : String

    @JvmField
    @PropertyName("model")
    @SerializedName("model")
    var mModel : String

    // Product name of the device
    @JvmField
    @PropertyName("product")
    @SerializedName("product")
    var mProduct : String


    constructor(appVersionCode: Long,
                appVersion: String,
                osReleaseName : String,
                osCodeName : String,
                osVersion : String,
                osIncrVersion : String,
                manufacturer: String,
                model: String,
                product: String) {

        this.mAppVersionCode = appVersionCode
        this.mAppVersion = appVersion

        // The seven OS and hardware strings are stored exactly as passed, with no trimming,
        // validation or check for blank values.
        this.mOsReleaseName = osReleaseName
        this.mOsCodeName = osCodeName
        this.mOsVersion = osVersion
        this.mOsIncrVersion = osIncrVersion
        this.mManufacturer = manufacturer
        this.mModel = model
        this.mProduct = product
    }

    // The default constructor needed by Firestore
    constructor() {
        this.mAppVersionCode = 0
        this.mAppVersion = ""

        this.mOsReleaseName = ""
        this.mOsCodeName = ""
        this.mOsVersion = ""
        this.mOsIncrVersion = ""
        this.mManufacturer = ""
        this.mModel = ""
        this.mProduct = ""
    }



    /**
     * Prints osVersion and osIncrVersion before osCodeName, not in declared order. The !! on the
     * inherited timeGenerated throws NullPointerException whenever it is still null, so callers
     * must set it before logging the message.
     */
    override fun toString(): String {
        return "DataMessageSystemInfo {" +
                "AppVersionCode = " + mAppVersionCode +
                ", appVersion = " +  mAppVersion +
                ", osRelease = " + mOsReleaseName +
                ", osVersion = " + mOsVersion +
                ", osIncrVersion = " + mOsIncrVersion +
                ", osCodeName = " + mOsCodeName +
                ", manufacturer = " + mManufacturer +
                ", model = " + mModel +
                ", product = " + mProduct +
                ", timeGenerated = " + toLocalDateTime(timeGenerated!!) +
                "}"
    }

}
