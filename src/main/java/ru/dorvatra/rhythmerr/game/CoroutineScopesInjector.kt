/*
 * Supplies CoroutineScopes from Koin as a function value, resolving from the component's scope
 * when it has one, otherwise from the root scope.
 */
package ru.dorvatra.rhythmerr.game

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

import ru.dorvatra.rhythmerr.CoroutineScopes

class CoroutineScopesInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> CoroutineScopes {
    /**
     * Runs the scope choice on every call, so a later scope change is picked up.
     */
    override fun invoke(): CoroutineScopes = component
        .run { if (this is KoinScopeComponent) scope else getKoin().scopeRegistry.rootScope }
        .get(qualifier, parameters)
}
