/*
 * Lists the screens the game UI can switch to, each bound to a constructor reference for its
 * fragment. createDisplayFragment calls that reference, so every call builds a new fragment
 * instead of reusing one.
 */
package ru.dorvatra.rhythmerr.game.ui

import ru.dorvatra.rhythmerr.ui.BaseFragment
import ru.dorvatra.rhythmerr.ui.EmptyFragment
import ru.dorvatra.rhythmerr.ui.PauseFragment
import ru.dorvatra.rhythmerr.ui.intro.SlidesFragment
import ru.dorvatra.rhythmerr.ui.levels.FiguresListFragment
import ru.dorvatra.rhythmerr.ui.levels.GameLevelDisplay.Basic
import ru.dorvatra.rhythmerr.ui.levels.GameLevelDisplay.QuestionAndAnswer
import ru.dorvatra.rhythmerr.ui.levels.GameLevelDisplay.SightReading
import ru.dorvatra.rhythmerr.ui.qa.RateAppFragment
import ru.dorvatra.rhythmerr.ui.survey.SingleOptionSurveyFragment
import ru.dorvatra.rhythmerr.ui.survey.TextSurveyFragment
import ru.dorvatra.rhythmerr.ui.survey.WebBrowserFragment

/**
 * Private, so fragments can only be created through createDisplayFragment, never by reading the
 * factory directly.
 */
enum class UserInterfaceLayout(
        private val factory: () -> BaseFragment
) {
    EMPTY(::EmptyFragment),
    GAME_LEVEL_BASIC(::Basic),
    GAME_LEVEL_QA(::QuestionAndAnswer),
    GAME_LEVEL_SR(::SightReading),
    TEXT_SURVEY(::TextSurveyFragment),
    SINGLE_OPTION_SURVEY(::SingleOptionSurveyFragment),
    ROADMAP(::FiguresListFragment),
    SHOW_PAUSE_DIALOG(::PauseFragment),
    SLIDES(::SlidesFragment),
    RATE_APP(::RateAppFragment),
    WEB_VIEW(::WebBrowserFragment);

    /**
     * Returns a BaseFragment; callers get a fresh instance each time and must attach it
     * themselves.
     */
    fun createDisplayFragment() = factory()
}
