/*
 * Fetches a MsgProviderLocationChange from Koin on every invocation, so the instance can be passed
 * wherever a `() -> MsgProviderLocationChange` factory is expected.
 */
package com.draratia.peaceofmind.patient.providers

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class LocationChangeProviderLookup(
  private val component: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: ParametersDefinition?,
) : () -> MsgProviderLocationChange {
  /**
   * The opt-in is required because the root-scope fallback reads Koin's scopeRegistry, which is
   * marked as internal API.
   */
  @OptIn(KoinInternalApi::class)
  override fun invoke(): MsgProviderLocationChange {
    val scope = (component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope
    return scope.get(
      clazz = MsgProviderLocationChange::class,
      qualifier = qualifier,
      parameters = parameters,
    )
  }
}
