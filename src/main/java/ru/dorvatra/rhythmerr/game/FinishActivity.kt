package ru.dorvatra.rhythmerr.game

/**
 * Closes the current activity; does nothing when activity is null.
 */
suspend fun RhythmGame.finishActivity() {
    activity?.finish()
}
