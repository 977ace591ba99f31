/*
 * Tracks whether the device has a default network and what kind it is, by registering a
 * default-network callback with ConnectivityManager and turning its events into a PMNetworkInfo of
 * type, name and strength. initialize must be called first to register the callback, and cleanup
 * unregisters it so initialize can succeed again. The inner callback flips isOnline on
 * availability and loss, and processCapabilitiesChanged rebuilds lastNetworkInfo; each calls the
 * optional state-change listener only when its stored state actually changes. Below Android Q the
 * state is also read directly from WifiManager and TelephonyManager at registration and on
 * availability, because capability events cannot be relied on there.
 */
package com.draratia.peaceofmind.sharedlibrary.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager

import com.draratia.peaceofmind.sharedlibrary.messages.NetworkType

class NetworkStateHelperShared(val context: Context, val appLogger: AppLogger) {
    private val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Non-null exactly while registered: initialize checks it to refuse a second registration, and
     * cleanup clears it.
     */
    private var connectivityCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Set true by onAvailable or the synchronous pre-Q read, and set false only by onLost;
     * processCapabilitiesChanged never touches it, so it can stay true while lastNetworkInfo
     * reports Unavailable.
     */
    var isOnline = false
        private set

    /**
     * Only one listener is held and a new one replaces the old; it gets no arguments, so it must
     * read isOnline and lastNetworkInfo itself.
     */
    fun setStateChangeCallback(stateChangeCallback: () -> Unit) {
        this.stateChangeCallback = stateChangeCallback
    }

    private var stateChangeCallback: (() -> Unit)? = null

    /**
     * networkStrength is a 0 to 4 level for Wi-Fi and for cellular on API 28+, a NetworkInfo
     * subtype code for cellular below 28, and -1 when it cannot be read.
     */
    data class PMNetworkInfo(val networkType: NetworkType, val networkName: String, val networkStrength: Int)

    // We call this the first time when the callback registers, eventually we will get network callback
    // TODO: we should make this common with processCapabilitiesChanged if possible
    private fun saveNetworkStateSynchronously() {
        val activeNetwork: Network? = connectivityManager.activeNetwork
        /**
         * With no active network the capabilities are null, both flags below stay false, and the
         * method only logs a warning.
         */
        val caps = connectivityManager.getNetworkCapabilities(activeNetwork)

        val hasWifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
        val hasCell= caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false

        // TODO: if it is vpn what type is it + what strength

        // For WiFi we get the SSID and signal level
        if (hasWifi) {
            val info = getWifiConnectionInfoPreQ()
            val signalStrengthLevel = calculateSignalLevel(info.rssi)
            lastNetworkInfo = PMNetworkInfo(NetworkType.WiFi, info.ssid, signalStrengthLevel)
            appLogger.d(LOG_TAG, "PreQ: Setting last network info for wifi to $lastNetworkInfo")
            // The listener is not invoked here; onAvailable invokes it after this returns, and
            // initialize never does.
            isOnline = true
        // For cell we get the operator name and signal level
        } else if (hasCell) {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val networkOperatorName = telephonyManager.networkOperatorName
            // Telephony is only available in 28 and higher
            val cellStrength: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cellStrength = telephonyManager.signalStrength?.level ?: -1
            } else {
            // This return what mobile name it is
                val networkInfo = connectivityManager.getNetworkInfo(activeNetwork)
                // Below P this stores a radio technology code rather than a signal level, so
                // consumers cannot assume networkStrength is in 0 to 4.
                cellStrength = networkInfo?.subtype ?: -1
            }
            lastNetworkInfo = PMNetworkInfo(NetworkType.Mobile, networkOperatorName, cellStrength)
            appLogger.d(LOG_TAG, "PreQ: Setting last network info for cell to $lastNetworkInfo")
            isOnline = true
        } else {
            // lastNetworkInfo and isOnline are left unchanged on this path.
            appLogger.w(LOG_TAG, "PreQ: Unknown transport when connection is available with lastNetworkInfo: $lastNetworkInfo, $caps")
        }
    }

    fun initialize(): Boolean {
        // A repeated call returns false without registering again, until cleanup has run.
        if (connectivityCallback != null) return false // already initialized

        // From S, this flag asks the system to keep location-sensitive fields such as the SSID in
        // the WifiInfo that processCapabilitiesChanged reads from transportInfo.
        val callback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            NetworkCallbackImpl(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO)
        } else {
            NetworkCallbackImpl()
        }
        connectivityManager.registerDefaultNetworkCallback(callback)
        connectivityCallback = callback

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            appLogger.i(LOG_TAG, "PreQ: As there is a bug in pre android Q phones, we set the network name synchronously as we cannot depend on onCapabilitiesChanged being fired ")
            // Runs after registration, so a callback may already have updated the state; this read
            // then overwrites it with the current values.
            saveNetworkStateSynchronously()
        }
        return true
    }

    private fun makeNetworkInfoForWifi(wifi: WifiInfo): PMNetworkInfo {
        val signalStrengthLevel = calculateSignalLevel(wifi.rssi)
        val info = PMNetworkInfo(NetworkType.WiFi, wifi.ssid, signalStrengthLevel)
        return info
    }

    /**
     * Builds a fresh PMNetworkInfo from the capabilities and stores it only if it differs from
     * lastNetworkInfo. For example, Wi-Fi on Q+ whose transportInfo is neither a WifiInfo nor
     * accompanied by a VPN transport yields Unknown with strength -1.
     */
    private fun processCapabilitiesChanged(networkCapabilities: NetworkCapabilities, network: Network) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            appLogger.d(LOG_TAG, "NetworkCapabilities: signal:${networkCapabilities.signalStrength}, spec:${networkCapabilities.networkSpecifier}, ${networkCapabilities.capabilities.size}")
        }

        val info = if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            // On Q+ a null transportInfo falls through to the WifiManager read below, the same
            // path older releases take.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && networkCapabilities.transportInfo != null) {
                appLogger.d(LOG_TAG, "processCapabilitiesChanged: Has wifi transport using Android Q and later with transport ${networkCapabilities.transportInfo}")
                if (networkCapabilities.transportInfo is WifiInfo) {
                    val wifi = networkCapabilities.transportInfo as WifiInfo
                    PMNetworkInfo(NetworkType.WiFi, wifi.ssid, calculateSignalLevel(wifi.rssi))
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    // TODO: we might want to get strength here
                    PMNetworkInfo(NetworkType.WiFi, "vpn over wifi", -1)
                } else {
                    PMNetworkInfo(NetworkType.Unknown, "unknown", -1)
                }

            } else {
                appLogger.v(LOG_TAG, "processCapabilitiesChanged: Has wifi transport using before Android Q")
                val wifi = getWifiConnectionInfoPreQ()
                makeNetworkInfoForWifi(wifi)
            }
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            appLogger.v(LOG_TAG, "processCapabilitiesChanged: Has cellular transport")

            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val networkOperatorName = telephonyManager.networkOperatorName
            // Telephony is only available in 28 and higher
            val cellStrength: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // TODO: should this be level or dbm?
                cellStrength = telephonyManager.signalStrength?.level ?: -1
            } else {
                // This return what mobile name it is
                val networkInfo = connectivityManager.getNetworkInfo(network)
                cellStrength = networkInfo?.subtype ?: -1
            }
            PMNetworkInfo(NetworkType.Mobile, networkOperatorName, cellStrength)
        } else {

            appLogger.v(LOG_TAG, "processCapabilitiesChanged: Does not have wifi or cellular transport isOnline:${isOnline}")
            // Any transport other than Wi-Fi or cellular, such as Ethernet, is recorded as
            // Unavailable even though isOnline stays true.
            makeUnavailableNetworkInfo()
        }
        // Only save if there is a change
        if (lastNetworkInfo != info) {
            appLogger.d(LOG_TAG, "Network info changed from $lastNetworkInfo to $info")
            lastNetworkInfo = info
            stateChangeCallback?.invoke()
        }
    }

    private fun getWifiConnectionInfoPreQ(): WifiInfo {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifi = wifiManager.connectionInfo
        return wifi
    }

    /**
     * Two constructors are needed because NetworkCallback accepts flags only from API 31, and
     * initialize picks one by SDK level.
     */
    inner class NetworkCallbackImpl : ConnectivityManager.NetworkCallback {
        constructor() : super()
        constructor(flags: Int) : super(flags)

        override fun onLost(network: Network) {
            super.onLost(network)
            // The guard ensures that repeated losses while already offline neither reset
            // lastNetworkInfo nor notify again.
            if (isOnline) {
                isOnline = false
                lastNetworkInfo = makeUnavailableNetworkInfo()
                stateChangeCallback?.invoke()
                appLogger.d(LOG_TAG, "onLost: isOnline:${isOnline}")
            }
           }

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            if (!isOnline) {
                isOnline = true
                appLogger.d(LOG_TAG, "onAvailable: isOnline:${isOnline}")

                // As there is a bug in pre android Q phones,
                // we must set the network name synchronously as we cannot depend on onCapabilitiesChanged being fired
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (lastNetworkInfo.networkType == NetworkType.Unavailable || lastNetworkInfo.networkType == NetworkType.Unknown)) {
                    appLogger.i(LOG_TAG, "As there is a bug in pre android Q phones, we set the network name synchronously as we cannot depend on onCapabilitiesChanged being fired ")
                    saveNetworkStateSynchronously()
                }
                // Invoked after the synchronous read, so the listener sees the refreshed
                // lastNetworkInfo.
                stateChangeCallback?.invoke()
            }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            processCapabilitiesChanged(networkCapabilities, network)
        }

        /**
         * This only logs; link changes never alter the stored state.
         */
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties)
            appLogger.d(LOG_TAG, "onLinkPropertiesChanged: Online:${isOnline}")
        }
    }

    private fun makeUnavailableNetworkInfo() = PMNetworkInfo(NetworkType.Unavailable, "", -1)
    /**
     * Starts as Unknown with strength 0, which is distinct from the Unavailable value (strength
     * -1) set after a loss, until the first event or synchronous read.
     */
    var lastNetworkInfo = PMNetworkInfo(NetworkType.Unknown, "", 0)
        private set

    /**
     * Unregisters the network callback registered in [initialize].
     */
    fun cleanup(): Boolean {
        // Returns false when nothing is registered; otherwise it unregisters the callback and
        // clears the field so initialize can run again.
        connectivityCallback?.let {
            connectivityManager.unregisterNetworkCallback(it)
            connectivityCallback = null
        } ?: return false
        return true
    }

    private val MIN_RSSI = -100
    private val MAX_RSSI = -55
    /**
     * Maps RSSI linearly from the range -100 to -55 dBm onto 0 to 4 and truncates the result. For
     * example, -77 gives 23*4/45 = 2.04, which becomes 2. Interior values never exceed 3 (-56
     * gives 3.9), so 4 is returned only at -55 or above.
     */
    private fun calculateSignalLevel(rssi: Int): Int {
        return when {
            rssi <= MIN_RSSI ->{
                0
            }
            rssi >= MAX_RSSI -> 4
            else -> {
                // Calculate a precise data quality, used Inclusive.
                // Then trim the decimal value
                val inputRange = MAX_RSSI - MIN_RSSI.toDouble()
                val outputRange = 4 - 0.toDouble()
                ((rssi - MIN_RSSI) * outputRange / inputRange).toInt()
            }
        }
    }
}
