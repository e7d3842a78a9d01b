/*
 * Returns a UsageTimeTracker from Koin on each call, taking it from the component's own scope when
 * scoped and from the root scope otherwise.
 */
package ru.dorvatra.rhythmerr.game

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

import ru.dorvatra.rhythmerr.ui.UsageTimeTracker

class UsageTimeTrackerInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> UsageTimeTracker {
    /**
     * The optional qualifier selects among several UsageTimeTracker definitions, if the module
     * declares any.
     */
    override fun invoke(): UsageTimeTracker = component
        .run { if (this is KoinScopeComponent) scope else getKoin().scopeRegistry.rootScope }
        .get(qualifier, parameters)
}
