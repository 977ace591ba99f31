/*
 * Koin definition that constructs RepositorySystemStatus from four dependencies, each resolved
 * from the scope by the declared type of its constructor parameter; parameters go unused.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.patient.repositories.RepositorySystemStatus
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object RepositorySystemStatusDefinition : Function2<Scope, ParametersHolder, RepositorySystemStatus> {
    override fun invoke(p1: Scope, p2: ParametersHolder): RepositorySystemStatus
        = RepositorySystemStatus(p1.get(), p1.get(), p1.get(), p1.get())
}
