package ru.dorvatra.rhythmerr.game

import kotlinx.coroutines.launch

/**
 * Starts the action on the core scope and returns its Job without waiting.
 */
fun RhythmGame.launchWithController(actionOnController: suspend (RhythmGame.Controller) -> Unit) = scopes.core.launch {
    actionOnController(controller)
}
