// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (firebase-config is not served and
// there is no config server here). Defaults come from the app's defaults XML (<entry><key/><value/>),
// read through the application's resources. The values the server would send are the ones a test or a
// run gives to setServerValues; fetchAndActivate makes them the active ones. A key with neither an
// active nor a default value reads as 0, 0.0 or "".
package com.google.firebase.remoteconfig

import android.content.Context
import androidx.annotation.XmlRes
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()
    private val active = HashMap<String, String>()
    private val server = HashMap<String, String>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    fun setDefaultsAsync(@XmlRes resourceId: Int): Task<Void> {
        val parsed = HashMap<String, String>()
        applicationContext().resources.getXml(resourceId).use { parser ->
            var tag: String? = null
            var key: String? = null
            var value: String? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                when (parser.eventType) {
                    XmlPullParser.START_TAG -> tag = parser.name
                    XmlPullParser.TEXT -> when (tag) {
                        "key" -> key = parser.text.trim()
                        "value" -> value = parser.text.trim()
                    }
                    XmlPullParser.END_TAG -> {
                        if (parser.name == "entry") {
                            key?.let { parsed[it] = value ?: "" }
                            key = null
                            value = null
                        }
                        tag = null
                    }
                }
            }
        }
        synchronized(this) { defaults.putAll(parsed) }
        return Tasks.forResult(null)
    }

    /** Activates the server's values; true when that changed the active values. */
    fun fetchAndActivate(): Task<Boolean> = synchronized(this) {
        val changed = active != server
        active.clear()
        active.putAll(server)
        Tasks.forResult(changed)
    }

    /** Sets the values the server sends on the next fetch (for a test or a run). */
    fun setServerValues(values: Map<String, Any>) = synchronized(this) {
        server.clear()
        values.forEach { (key, value) -> server[key] = value.toString() }
    }

    fun getLong(key: String): Long = value(key)?.toLongOrNull() ?: 0L

    fun getDouble(key: String): Double = value(key)?.toDoubleOrNull() ?: 0.0

    fun getString(key: String): String = value(key) ?: ""

    private fun value(key: String): String? = synchronized(this) { active[key] ?: defaults[key] }

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance

        // The app hands no Context to Remote Config, so the running application is looked up.
        private fun applicationContext(): Context =
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
    }
}
