/*
 * Looks up a Cache in Koin on every invocation, choosing the component's scope when available and
 * the root scope otherwise.
 */
package ru.dorvatra.rhythmerr.game

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

import ru.dorvatra.rhythmerr.persistence.Cache

class CacheInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> Cache {
    /**
     * Whether callers share one Cache depends on how Koin defines it, not on this class.
     */
    override fun invoke(): Cache = component
        .run { if (this is KoinScopeComponent) scope else getKoin().scopeRegistry.rootScope }
        .get(qualifier, parameters)
}
