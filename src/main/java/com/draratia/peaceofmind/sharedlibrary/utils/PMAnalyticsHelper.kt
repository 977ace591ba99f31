package com.draratia.peaceofmind.sharedlibrary.utils

/**
 * Records analytics events. No analytics service is used: every event is written to the log
 * through AppLogger, marked for the remote log.
 */
class PMAnalyticsHelper(private val appLogger: AppLogger) {

    fun logLogin(operation: LoginOperation, method: LoginMethod, contentType: LoginContentType) {
        logEvent(operation.name, "method = ${method.name}, result = ${contentType.name}")
    }

    fun logUIEvent(eventType: UIEventType, keyValue: String) {
        logEvent(eventType.name, keyValue)
    }

    fun logEvent(eventName: String, text: String) {
        appLogger.i(LOG_TAG, "${AppLogger.BugfenderMark} Analytics event $eventName: $text")
    }
}

enum class LoginOperation {
    LoggedIn,
    LoggedOut
}

enum class LoginMethod {
    Google
}

enum class LoginContentType {
    Success,
    Failed
}

enum class UIEventType {
    Event,
    Click
}

/**
 * Lifecycle events of the monitoring service, logged as UI events.
 */
enum class ServiceOperations {
    Started,
    Stopped,
    Restarted,
    OsKilled
}
