/*
 * Koin definition that builds MsgProviderStress. Besides the scheduler, logger and preferences, it
 * takes the activity and worn providers, the screen receiver and the Google Fit helper, all
 * resolved from the container.
 */
package com.draratia.peaceofmind.patient

import android.content.Context
import com.draratia.peaceofmind.patient.providers.MsgProviderActivity
import com.draratia.peaceofmind.patient.providers.MsgProviderStress
import com.draratia.peaceofmind.patient.providers.MsgProviderWorn
import com.draratia.peaceofmind.patient.receivers.ScreenReceiver
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.patient.util.GoogleFitHelper
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import org.koin.core.definition.Definition

/**
 * Resolving MsgProviderActivity and MsgProviderWorn here ties this provider's creation to theirs.
 * Their definitions must be registered, and they must not request MsgProviderStress in turn, or
 * resolution would recurse.
 */
internal val StressProviderDefinition: Definition<MsgProviderStress> = {
    MsgProviderStress(
        context = get<Context>(),
        messageScheduler = get<PatientMessageScheduler>(),
        appLogger = get<AppLogger>(),
        msgProviderActivity = get<MsgProviderActivity>(),
        screenReceiver = get<ScreenReceiver>(),
        msgProviderWorn = get<MsgProviderWorn>(),
        googleFitHelper = get<GoogleFitHelper>(),
        prefs = get<AppPreferences>()
    )
}
