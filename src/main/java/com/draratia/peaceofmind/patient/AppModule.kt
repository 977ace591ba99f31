/*
 * Builds the Koin module that provides the patient app's shared objects, and the rest of the app
 * gets its dependencies from this graph. Most entries are singletons, created the first time
 * something asks for them, with their constructor arguments looked up in this same graph. The
 * state machine and every message provider are instead created as soon as Koin starts. Two types
 * are factories and give a new instance on each request. Several entries hand off to separate
 * definition functions, which receive the current scope and any parameters.
 */
package com.draratia.peaceofmind.patient

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import com.draratia.peaceofmind.patient.backend.BackendHelper
import com.draratia.peaceofmind.patient.beacon.BeaconBaseReader
import com.draratia.peaceofmind.patient.dailysummary.DailySummaryPagingRepository
import com.draratia.peaceofmind.patient.pages.DialogDailySummary
import com.draratia.peaceofmind.patient.providers.MsgProviderActivity
import com.draratia.peaceofmind.patient.providers.MsgProviderBattery
import com.draratia.peaceofmind.patient.providers.MsgProviderBeacon
import com.draratia.peaceofmind.patient.providers.MsgProviderEnvironment
import com.draratia.peaceofmind.patient.providers.MsgProviderExtremeWeather
import com.draratia.peaceofmind.patient.providers.MsgProviderFall
import com.draratia.peaceofmind.patient.providers.MsgProviderFitness
import com.draratia.peaceofmind.patient.providers.MsgProviderGps
import com.draratia.peaceofmind.patient.providers.MsgProviderHeartbeat
import com.draratia.peaceofmind.patient.providers.MsgProviderInactivity
import com.draratia.peaceofmind.patient.providers.MsgProviderLocationChange
import com.draratia.peaceofmind.patient.providers.MsgProviderNetworkStatus
import com.draratia.peaceofmind.patient.providers.MsgProviderNightMotion
import com.draratia.peaceofmind.patient.providers.MsgProviderServiceLifecycle
import com.draratia.peaceofmind.patient.providers.MsgProviderSleep
import com.draratia.peaceofmind.patient.providers.MsgProviderStress
import com.draratia.peaceofmind.patient.providers.MsgProviderSystemInfo
import com.draratia.peaceofmind.patient.providers.MsgProviderSystemStatus
import com.draratia.peaceofmind.patient.providers.MsgProviderWeather
import com.draratia.peaceofmind.patient.providers.MsgProviderWorn
import com.draratia.peaceofmind.patient.providers.ProviderDailySummaries
import com.draratia.peaceofmind.patient.receivers.ScreenReceiver
import com.draratia.peaceofmind.patient.repositories.RepCaregiverDeviceInfo
import com.draratia.peaceofmind.patient.repositories.RepPairingInfo
import com.draratia.peaceofmind.patient.repositories.RepSubscriptionCollectionPatient
import com.draratia.peaceofmind.patient.repositories.RepSubscriptionInfoPatient
import com.draratia.peaceofmind.patient.repositories.RepositorySystemStatus
import com.draratia.peaceofmind.patient.repositories.SendBirdChatRepository
import com.draratia.peaceofmind.patient.sensorhw.EnvironmentSensor
import com.draratia.peaceofmind.patient.sensorhw.FirebaseMessagingService
import com.draratia.peaceofmind.patient.sensorhw.GPSReader
import com.draratia.peaceofmind.patient.sensorhw.MotionReader
import com.draratia.peaceofmind.patient.statemachine.PMStateMachine
import com.draratia.peaceofmind.patient.statemachine.PMStateManager
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.patient.util.GoogleFitHelper
import com.draratia.peaceofmind.patient.util.OutdoorLocationChange
import com.draratia.peaceofmind.patient.util.PermissionHelper
import com.draratia.peaceofmind.patient.util.SwitchToNewDeviceHelper
import com.draratia.peaceofmind.patient.util.UpdateUtils
import com.draratia.peaceofmind.patient.weather.ExtremeWeather
import com.draratia.peaceofmind.patient.weather.Weather
import com.draratia.peaceofmind.patient.weather.WeatherInformation
import com.draratia.peaceofmind.sharedlibrary.communication.AppCommunicationHelper
import com.draratia.peaceofmind.sharedlibrary.communication.IBackendWatches
import com.draratia.peaceofmind.sharedlibrary.login.FirebaseUIManager
import com.draratia.peaceofmind.sharedlibrary.pages.DialogMessageList
import com.draratia.peaceofmind.sharedlibrary.repository.RepCaregiverSettings
import com.draratia.peaceofmind.sharedlibrary.repository.RepPairingRequestInfo
import com.draratia.peaceofmind.sharedlibrary.repository.RepUserInfo
import com.draratia.peaceofmind.sharedlibrary.utils.AppErrorHandler
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.AppReadWriteLock
import com.draratia.peaceofmind.sharedlibrary.utils.LocationUtilities
import com.draratia.peaceofmind.sharedlibrary.utils.LoginHelper
import com.draratia.peaceofmind.sharedlibrary.utils.NetworkStateHelperShared
import com.draratia.peaceofmind.sharedlibrary.utils.PMAnalyticsHelper
import com.draratia.peaceofmind.sharedlibrary.utils.PMRemoteConfig
import com.draratia.peaceofmind.sharedlibrary.utils.SendBirdApiPlatformHelper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import org.greenrobot.eventbus.EventBus
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.new
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

/**
 * Building this module only registers the definitions. No object listed here is created until Koin
 * resolves it or, for the eager entries, until Koin starts.
 */
object AppModule {
val appModule = module {
    // In each XDefinition.invoke(this, it) entry, this is the resolving Koin scope and it holds
    // the parameters passed on the first lookup. A single keeps that first instance, so parameters
    // passed on later lookups have no effect.
    single { AppLoggerDefinition.invoke(this, it) }
    single { BackendHelperDefinition.invoke(this, it) }
    // This resolves through the BackendHelper single, so a request for IBackendWatches and a
    // request for BackendHelper give the same object. A separate constructor here would create a
    // second backend helper.
    single<IBackendWatches> { get<BackendHelper>() }
    // singleOf resolves each constructor parameter with get(). A parameter type with no definition
    // in the graph makes that lookup throw at first use, not when the module is built.
    singleOf(::FirebaseUIManager)
    singleOf(::PatientMessageScheduler)

    singleOf(::MotionReader)
    singleOf(::EnvironmentSensor)
    singleOf(::GPSReader)

    singleOf(::GoogleFitHelper)
    // The inflater is built once from whatever Context the graph supplies, so it is tied to that
    // Context and not to any particular activity.
    single<LayoutInflater> { LayoutInflater.from(get()) }

    // The bus is EventBus.getDefault(), so events posted to the default bus reach subscribers
    // registered on this one, and the reverse also holds.
    single<EventBus> { EventBus.getDefault() }
    singleOf(::AppErrorHandler)
    // The debug flag is read from AppPreferences only when PMRemoteConfig is created. Resolving
    // PMRemoteConfig therefore creates AppPreferences first, along with the SharedPreferences it
    // depends on.
    single { PMRemoteConfig(get(), get(), get<AppPreferences>().isDebugBuildType()) }
    singleOf(::ScreenReceiver)
    singleOf(::DialogMessageList)
    singleOf(::DialogDailySummary)
    singleOf(::SendBirdChatRepository)
    // This entry is built with the no-argument constructor, so nothing from the graph is passed in
    // through the constructor.
    single<FirebaseMessagingService> { FirebaseMessagingService() }
    singleOf(::PMAnalyticsHelper)
    // The location client is created once from the graph's Context and shared by everyone who asks
    // for it.
    single<FusedLocationProviderClient> { LocationServices.getFusedLocationProviderClient(get<Context>()) }
    singleOf(::OutdoorLocationChange)
    singleOf(::AppCommunicationHelper)
    singleOf(::SwitchToNewDeviceHelper)
    singleOf(::LoginHelper)
    singleOf(::UpdateUtils)
    singleOf(::NetworkStateHelperShared)
    singleOf(::SendBirdApiPlatformHelper)
    // The entry is registered under BeaconBaseReader, so consumers must request that type. Asking
    // for the concrete class returned by the definition function finds no match.
    single<BeaconBaseReader> { BeaconReaderDefinition.invoke(this, it) }

    // With createdAtStart, the state machine and its whole dependency chain are built during Koin
    // startup. Any failure in that chain shows up at launch, not on first use.
    single<PMStateMachine>(createdAtStart = true) { new(::PMStateMachine) }
    // Unlike the state machine, the manager is created lazily on its first request.
    single<PMStateManager> { new(::PMStateManager) }

    // Message providers are created eagerly when Koin starts.
    single<MsgProviderSystemInfo>(createdAtStart = true) { new(::MsgProviderSystemInfo) }
    single<MsgProviderServiceLifecycle>(createdAtStart = true) { new(::MsgProviderServiceLifecycle) }
    single<MsgProviderSystemStatus>(createdAtStart = true) { new(::MsgProviderSystemStatus) }
    single<MsgProviderWorn>(createdAtStart = true) { new(::MsgProviderWorn) }
    single<ProviderDailySummaries>(createdAtStart = true) { new(::ProviderDailySummaries) }
    single<MsgProviderGps>(createdAtStart = true) { new(::MsgProviderGps) }
    // The fall provider is the only provider built through a definition function rather than a
    // constructor reference, but it is still created eagerly.
    single<MsgProviderFall>(createdAtStart = true) { MsgProviderFallDefinition.invoke(this, it) }
    single<MsgProviderFitness>(createdAtStart = true) { new(::MsgProviderFitness) }
    single<MsgProviderExtremeWeather>(createdAtStart = true) { new(::MsgProviderExtremeWeather) }
    single<MsgProviderEnvironment>(createdAtStart = true) { new(::MsgProviderEnvironment) }
    single<MsgProviderLocationChange>(createdAtStart = true) { new(::MsgProviderLocationChange) }
    single<MsgProviderActivity>(createdAtStart = true) { new(::MsgProviderActivity) }
    single<MsgProviderInactivity>(createdAtStart = true) { new(::MsgProviderInactivity) }
    single<MsgProviderSleep>(createdAtStart = true) { new(::MsgProviderSleep) }
    single<MsgProviderNightMotion>(createdAtStart = true) { new(::MsgProviderNightMotion) }
    single<MsgProviderBeacon>(createdAtStart = true) { new(::MsgProviderBeacon) }
    single<MsgProviderHeartbeat>(createdAtStart = true) { new(::MsgProviderHeartbeat) }
    single<MsgProviderBattery>(createdAtStart = true) { new(::MsgProviderBattery) }
    single<MsgProviderNetworkStatus>(createdAtStart = true) { new(::MsgProviderNetworkStatus) }
    single<MsgProviderWeather>(createdAtStart = true) { new(::MsgProviderWeather) }
    single<MsgProviderStress>(createdAtStart = true) { new(::MsgProviderStress) }

    // factoryOf creates a new instance on every get or inject, so two consumers never share one
    // RepSubscriptionInfoPatient.
    factoryOf(::RepSubscriptionInfoPatient)
    // Each consumer gets its own AppReadWriteLock. A lock coordinates only the code that holds
    // that same instance.
    factoryOf(::AppReadWriteLock)

    // All preferences live in the app's default file. AppPreferences below receives this same
    // instance.
    single { SharedPreferencesDefinition.invoke(this, it) }
    // Built from the graph, so AppPreferences is created once and then shared by every class that
    // asks for it.
    single { AppPreferencesDefinition.invoke(this, it) }

    // Each repository below is a single, so all consumers see the same repository object and any
    // state it holds.
    single { RepUserInfoDefinition.invoke(this, it) }
    single { RepCaregiverDeviceInfoDefinition.invoke(this, it) }
    single { RepCaregiverSettingsDefinition.invoke(this, it) }
    single { RepSubscriptionCollectionPatientDefinition.invoke(this, it) }
    single { RepPairingInfoDefinition.invoke(this, it) }
    single { RepPairingRequestInfoDefinition.invoke(this, it) }
    single { RepositorySystemStatusDefinition.invoke(this, it) }
    // The paging repository is shared as well, so every screen that requests it gets the same
    // instance.
    single { DailySummaryPagingRepositoryDefinition.invoke(this, it) }
    single { WeatherInformationDefinition.invoke(this, it) }
    single { LocationUtilitiesDefinition.invoke(this, it) }
    // Weather and WeatherInformation each have their own single entry, so each type resolves to
    // its own shared instance.
    single { WeatherDefinition.invoke(this, it) }
    single { ExtremeWeatherDefinition.invoke(this, it) }
    // The permission helper is created once on first request and then shared by all callers.
    single { PermissionHelperDefinition.invoke(this, it) }
}
}
