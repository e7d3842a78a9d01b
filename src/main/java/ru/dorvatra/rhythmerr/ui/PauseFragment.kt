/*
 * Builds the pause screen from a view binding and wires its feedback, resume and restart buttons.
 * Resume and restart each launch a coroutine on the UI scope. That coroutine logs an activation
 * event, then calls the game controller. The binding exists only between onCreateView and
 * onDestroyView.
 */
package ru.dorvatra.rhythmerr.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.launch
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.koin.android.ext.android.getKoinScope
import ru.dorvatra.rhythmerr.databinding.FragmentPauseBinding
import ru.dorvatra.rhythmerr.game.Actions
import ru.dorvatra.rhythmerr.game.RhythmGame
import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.EventProperties

class PauseFragment : BaseFragment() {
    private var _binding: FragmentPauseBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because `_binding` is null then.
     */
    private val binding get () = _binding!!

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentPauseBinding.inflate(inflater, container, false)
        // Resolved once per view creation and captured by the click lambdas below.
        val game = getKoinScope().get<RhythmGame>()
        // When the fragment has no activity, the click does nothing.
        binding.sendFeedbackButton.onClick { Actions.sendFeedBack(activity ?: return@onClick) }
        binding.buttonResume.onClick {
            scopes.ui.launch {
                game.tracker.trackEvent(Category.ACTIVATION,"Pressed resume button", EventProperties.empty)
                game.withController { resumeLevel() }
            }
        }
        binding.buttonRestart.onClick {
            scopes.ui.launch {
                game.tracker.trackEvent(Category.ACTIVATION, "Pressed restart button", EventProperties.empty)
                game.withController { startLesson(true) }
            }
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the destroyed view hierarchy be released.
        _binding = null
    }
}
