/*
 * Fetches the AudioEngine from Koin whenever invoked, preferring the component's own scope and
 * falling back to the global root scope for plain components.
 */
package ru.dorvatra.rhythmerr.game

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

import ru.dorvatra.rhythmerr.audio.AudioEngine

class AudioEngineInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> AudioEngine {
    /**
     * Qualifier and parameters are forwarded unchanged; a null qualifier targets the unqualified
     * definition.
     */
    override fun invoke(): AudioEngine = component
        .run { if (this is KoinScopeComponent) scope else getKoin().scopeRegistry.rootScope }
        .get(qualifier, parameters)
}
