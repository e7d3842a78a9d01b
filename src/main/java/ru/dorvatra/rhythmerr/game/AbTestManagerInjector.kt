/*
 * Resolves an AbTestManager through Koin on each call, looking in the component's own scope if it
 * is a KoinScopeComponent, else in the root scope.
 */
package ru.dorvatra.rhythmerr.game

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

import ru.dorvatra.rhythmerr.experiments.AbTestManager

class AbTestManagerInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> AbTestManager {
    /**
     * Nothing is cached here, so each invocation asks Koin again.
     */
    override fun invoke(): AbTestManager = component
        .run { if (this is KoinScopeComponent) scope else getKoin().scopeRegistry.rootScope }
        .get(qualifier, parameters)
}
