/*
 * Koin definition that builds an AppLogger from one dependency resolved from the scope by type,
 * plus the app name string resource ID.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object AppLoggerDefinition : Function2<Scope, ParametersHolder, AppLogger> {
    override fun invoke(p1: Scope, p2: ParametersHolder): AppLogger = AppLogger(p1.get(), R.string.app_name)
}
