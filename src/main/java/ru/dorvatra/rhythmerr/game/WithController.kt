package ru.dorvatra.rhythmerr.game

/**
 * Runs the action on the controller in the caller's coroutine and returns its result.
 */
suspend fun RhythmGame.withController(actionOnController: suspend (RhythmGame.Controller) -> Any?) = actionOnController(controller)
