/*
 * Provides the opening state: it marks itself initialized and collects surveys due when the app
 * opens, adding first-run surveys on the first run. It then starts a lesson if no surveys are due,
 * or shows them otherwise.
 */
package ru.dorvatra.rhythmerr.game

import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.game.ui.surveys.Survey
import ru.dorvatra.rhythmerr.game.ui.surveys.SurveyTriggerEvent
import ru.dorvatra.rhythmerr.game.ui.surveys.SurveysManager
import org.koin.core.component.get

class InitialState : GameState() {
  private fun getApp() = get<Application>()

  suspend override fun run() {
    super.run()

    val surveysManager = SurveysManager()
    val surveysToShow = mutableListOf<Survey>()

    if (getApp().isFirstRun)
      surveysToShow += surveysManager.getSurveysToShow(SurveyTriggerEvent.OpenedAppFirstTime)

    // First-run surveys, when present, come before the general ones in the list.
    surveysToShow += surveysManager.getSurveysToShow(SurveyTriggerEvent.OpenedApp)

    game().launchWithController {
      when {
        surveysToShow.isEmpty() -> startLesson()
        else -> showSurveys(surveysToShow)
      }
    }
  }
}
