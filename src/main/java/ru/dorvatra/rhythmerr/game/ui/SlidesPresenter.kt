/*
 * Shows a slide deck by first switching the UI layout to SLIDES and then pushing the pages, the
 * flag for showing exercise parameters, and the track id into the slides channels.
 */
package ru.dorvatra.rhythmerr.game.ui

import org.koin.core.component.KoinComponent

import ru.dorvatra.rhythmerr.game.levels.InfoSlide
import ru.dorvatra.rhythmerr.game.subscriptions.SubscriptionManager
import ru.dorvatra.rhythmerr.game.subscriptions.messages.values.Slides

class SlidesPresenter(
    val subscriptionManager: SubscriptionManager,
    val showExerciseParams: Boolean = false,
    val trackId: String? = null,
) : KoinComponent {

    fun present(pages: List<InfoSlide>) {
        subscriptionManager.basicUi.uiLayout.send(UserInterfaceLayout.SLIDES)
        subscriptionManager.slides.slides += Slides(pages, showExerciseParams)
        subscriptionManager.slides.trackId += trackId
    }
}
