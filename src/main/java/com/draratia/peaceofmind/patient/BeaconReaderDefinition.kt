/*
 * Koin definition, shaped as Scope.(ParametersHolder) -> T, that picks the beacon reader
 * implementation from the device SDK level; the parameters are ignored.
 */
package com.draratia.peaceofmind.patient

import android.os.Build

import com.draratia.peaceofmind.patient.beacon.BeaconBaseReader
import com.draratia.peaceofmind.patient.beacon.BeaconNewReader
import com.draratia.peaceofmind.patient.beacon.BeaconOldReader

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object BeaconReaderDefinition : Function2<Scope, ParametersHolder, BeaconBaseReader> {
    override fun invoke(scope: Scope, parameterHolder: ParametersHolder): BeaconBaseReader {
        // Devices before Android O use the legacy beacon reader
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return BeaconOldReader(scope.get())
        }
        else {
            // API 26 and newer get the new reader; either reader takes one dependency resolved
            // from the scope.
            return BeaconNewReader(scope.get())
        }
    }
}
