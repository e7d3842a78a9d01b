/*
 * Hands out the EventTracker via Koin each time it is called, taking the scoped lookup for scope
 * components and the root scope for others.
 */
package ru.dorvatra.rhythmerr.game

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

import ru.dorvatra.rhythmerr.tracking.EventTracker

class EventTrackerInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> EventTracker {
    /**
     * The parameters lambda, if given, is passed to Koin for the definition to read.
     */
    override fun invoke(): EventTracker = component
        .run { if (this is KoinScopeComponent) scope else getKoin().scopeRegistry.rootScope }
        .get(qualifier, parameters)
}
