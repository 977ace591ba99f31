/*
 * Koin definition that obtains the Google Play services fused location client for the Context
 * resolved from the container.
 */
package com.draratia.peaceofmind.patient

import android.content.Context
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import org.koin.core.definition.Definition

internal val FusedLocationProviderClientDefinition: Definition<FusedLocationProviderClient> = {
    LocationServices.getFusedLocationProviderClient(get<Context>())
}
