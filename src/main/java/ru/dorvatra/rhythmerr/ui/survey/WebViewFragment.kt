/*
 * Shows a web-page survey question in a WebView and reports each finished page URL as the user's
 * answer. The subscription decodes incoming question JSON and loads its url into the current
 * WebView, while buildAnswerUi creates that WebView and the lifecycle overrides pause, resume and
 * destroy it.
 */
package ru.dorvatra.rhythmerr.ui.survey

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.webView
import ru.dorvatra.rhythmerr.game.subscriptions.subscribe
import ru.dorvatra.rhythmerr.game.ui.surveys.Question

class WebViewFragment : SurveyFragment<Question.WebPage>() {
    private var webView: WebView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var viewAvailable = false

    override fun initSubscriptions() {
        subscribe(surveyChannels.questionJson) {
            val question = Json.decodeFromString<Question.WebPage>(it)
            // If a question arrives before buildAnswerUi has run, webView is still null and the
            // page is not loaded.
            webView?.loadUrl(question.url)
        }
    }

    override fun _RelativeLayout.buildAnswerUi() {
        // Destroys the WebView from an earlier build so that only the newest one is kept in
        // webView.
        webView?.destroy()

        webView().apply {
            webViewClient = WebViewListener()
            isVerticalScrollBarEnabled = true
            settings.javaScriptEnabled = true
            layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }.also { webView = it }

        viewAvailable = true
    }

    override fun onPause() {
        webView?.onPause()
        super.onPause()
    }

    override fun onResume() {
        webView?.onResume()
        super.onResume()
    }

    override fun onDestroyView() {
        viewAvailable = false
        super.onDestroyView()
    }

    override fun onDestroy() {
        // onDestroyView leaves the WebView alive, so it is released here.
        webView?.destroy()
        webView = null

        super.onDestroy()
    }

    inner class WebViewListener : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            // Each finished load sends its URL to the controller as user input, or an empty string
            // when the URL is null.
            game.launchWithController {
                userInput(url ?: "")
            }
            swipeRefreshLayout?.isRefreshing = false
            super.onPageFinished(view, url)
        }
    }
}
