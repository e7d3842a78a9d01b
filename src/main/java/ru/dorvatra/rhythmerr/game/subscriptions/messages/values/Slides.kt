/*
 * Serializable list of info slides, empty by default, with a flag that shows exercise parameters
 * as the last page.
 */
package ru.dorvatra.rhythmerr.game.subscriptions.messages.values

import java.io.Serializable

import ru.dorvatra.rhythmerr.game.levels.InfoSlide

data class Slides(
    val pages: List<InfoSlide> = emptyList(),
    val showExerciseParametersAsLastPage: Boolean = false,
) : Serializable
