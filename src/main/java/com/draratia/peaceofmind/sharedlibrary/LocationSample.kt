package com.draratia.peaceofmind.sharedlibrary

import android.location.Location

/**
 * A location reading, with a flag the GPS provider sets once it has handled the reading.
 */
class LocationSample(val location: Location) {
    var locationProcessedByGPSProvider: Boolean = false
}
