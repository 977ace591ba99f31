/*
 * Supplies a MsgProviderStress on demand by resolving it from Koin at each invocation, with the
 * qualifier and parameters given at construction.
 */
package com.draratia.peaceofmind.patient.providers

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class StressProviderLookup(
  private val component: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?,
) : () -> MsgProviderStress {
  @OptIn(KoinInternalApi::class)
  override fun invoke(): MsgProviderStress {
    // Using the component's own scope when it has one keeps scoped definitions visible; otherwise
    // the root scope is searched.
    val scope = (component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope
    return scope.get(
      clazz = MsgProviderStress::class,
      qualifier = qualifier,
      parameters = parameters,
    )
  }
}
