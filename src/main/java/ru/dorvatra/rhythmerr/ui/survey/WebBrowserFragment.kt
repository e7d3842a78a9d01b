/*
 * Survey screen for web-page questions: each newly decoded URL is opened in a viewer app through
 * an ACTION_VIEW intent, and then the game's mainAction runs. The answer area shows only a fixed
 * hint about using the browser.
 */
package ru.dorvatra.rhythmerr.ui.survey

import android.content.Intent
import android.net.Uri

import kotlinx.serialization.json.Json

import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.textView

import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.subscriptions.subscribe
import ru.dorvatra.rhythmerr.game.ui.surveys.Question

class WebBrowserFragment : SurveyFragment<Question.WebPage>() {
    /**
     * Kept per fragment instance, so the same question arriving again opens no second page and
     * triggers no second mainAction.
     */
    private var lastOpenedUrl = ""

    override fun initSubscriptions() {
        subscribe(surveyChannels.questionJson) {
            val url = Json.decodeFromString(Question.WebPage.serializer(), it).url
            // Open each page only once, then let the game continue
            if (url != lastOpenedUrl) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                lastOpenedUrl = url
                game.launchWithController {
                    mainAction()
                }
            }
        }
    }

    override fun _RelativeLayout.buildAnswerUi() {
        textView(R.string.register_in_calendly_via_browser)
    }

    override fun onResume() {
        super.onResume()
    }
}
