package com.draratia.peaceofmind.patient

import org.koin.dsl.module

/**
 * Each single yields one shared instance, built lazily on first request; line order does not set
 * construction order, because dependencies are resolved by type when asked for.
 */
object AppModule {
    val appModule = module {
        // Each definition object takes this Scope and the call's ParametersHolder, matching Koin's
        // definition signature.
        single { AppLoggerDefinition.invoke(this, it) }
        single { RepPairingRequestInfoDefinition.invoke(this, it) }
        single { RepCaregiverSettingsDefinition.invoke(this, it) }
        single { RepUserInfoDefinition.invoke(this, it) }
        single { WeatherDefinition.invoke(this, it) }
        single { ExtremeWeatherDefinition.invoke(this, it) }
        single { PermissionHelperDefinition.invoke(this, it) }

        single { SharedPreferencesDefinition.invoke(this, it) }
        single { AppPreferencesDefinition.invoke(this, it) }
        single { BackendHelperDefinition.invoke(this, it) }
        single { RepositorySystemStatusDefinition.invoke(this, it) }

        single { DailySummaryPagingRepositoryDefinition.invoke(this, it) }
        single { LocationUtilitiesDefinition.invoke(this, it) }
        single { WeatherInformationDefinition.invoke(this, it) }

        single { RepPairingInfoDefinition.invoke(this, it) }
        single { RepSubscriptionCollectionPatientDefinition.invoke(this, it) }
        single { RepCaregiverDeviceInfoDefinition.invoke(this, it) }
    }
}
