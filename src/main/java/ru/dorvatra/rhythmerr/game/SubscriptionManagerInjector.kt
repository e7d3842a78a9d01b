/*
 * Resolves the SubscriptionManager from Koin whenever it is invoked, looking in the scope of a
 * KoinScopeComponent and in the root scope for any other component.
 */
package ru.dorvatra.rhythmerr.game

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager

class SubscriptionManagerInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> SubscriptionManager {
    /**
     * Holding this function instead of an instance delays resolution until the first call.
     */
    override fun invoke(): SubscriptionManager = component
        .run { if (this is KoinScopeComponent) scope else getKoin().scopeRegistry.rootScope }
        .get(qualifier, parameters)
}
