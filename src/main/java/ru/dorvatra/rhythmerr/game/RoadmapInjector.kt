/*
 * Obtains the Roadmap from Koin each time it is invoked, using the component's scope when present
 * and otherwise the root scope.
 */
package ru.dorvatra.rhythmerr.game

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

import ru.dorvatra.rhythmerr.game.levels.Roadmap

class RoadmapInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> Roadmap {
    /**
     * The requested type comes from this method's declared return type, Roadmap.
     */
    override fun invoke(): Roadmap = component
        .run { if (this is KoinScopeComponent) scope else getKoin().scopeRegistry.rootScope }
        .get(qualifier, parameters)
}
