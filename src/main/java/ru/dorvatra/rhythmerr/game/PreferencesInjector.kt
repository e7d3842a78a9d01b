/*
 * Provides Preferences from Koin on demand, resolving in the component's own scope if it is scoped
 * and in the root scope if not.
 */
package ru.dorvatra.rhythmerr.game

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

import ru.dorvatra.rhythmerr.persistence.Preferences

class PreferencesInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> Preferences {
    /**
     * No result is stored, so repeated calls repeat the Koin lookup each time.
     */
    override fun invoke(): Preferences = component
        .run { if (this is KoinScopeComponent) scope else getKoin().scopeRegistry.rootScope }
        .get(qualifier, parameters)
}
