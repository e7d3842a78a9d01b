/*
 * Tracks one practice session. Each deep practice iteration is timed from start to end. When an
 * iteration ends, its time is added to the session total, charged against freemium free time,
 * saved to preferences and reported to the tracker. Starting an iteration or reading the remaining
 * recommended time first checks how long the user has been idle, and resets the session once the
 * configured timeout has passed. Settings and Freemium are looked up from the Koin root scope each
 * time they are used.
 */
package ru.dorvatra.rhythmerr.game

import android.util.Log
import java.io.Serializable
import java.util.Collections
import java.util.Locale
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.Settings
import ru.dorvatra.rhythmerr.tools.msToMinutes

class PracticeSession : Serializable, KoinComponent {
  private var startTime = systemTimeMs()
  /**
   * Zero means there has been no activity yet. Both reset and endDeepPracticeIteration set it to
   * the current time, which restarts the idle clock.
   */
  private var lastActivityRealtimeMs = 0L
  private var elapsedPracticeTimeMs = 0L
  private val exercises = mutableListOf<ExerciseContext>()
  /**
   * Zero means no iteration is running, and isActive tests exactly this.
   */
  private var deepPracticeIterationStartTime = 0L

  private val settings: Settings
    get() = getKoin().scopeRegistry.rootScope.get()

  private val freemium: Freemium
    get() = getKoin().scopeRegistry.rootScope.get()

  init {
    Log.d("Practice session", "New session created")
  }

  val recommendedSessionRemainTime: Int get() {
    ensureSessionIsFresh()
    // For example, a 20 minute recommendation with 5 minutes practiced gives 15, and the result
    // never goes below 0.
    return (settings.sessionRecommendedDurationMin - elapsedPracticeTimeMs.msToMinutes()).coerceAtLeast(0)
  }

  val finishedExercises: List<ExerciseContext>
    get() = Collections.unmodifiableList(exercises)

  val currentDeepPracticeSessionDurationMs: Long get() {
    // Meaningful only while isActive, and endDeepPracticeIteration reads it only in that case.
    return systemTimeMs() - deepPracticeIterationStartTime
  }

  val isActive get() = deepPracticeIterationStartTime > 0L

  fun startDeepPracticeIteration() {
    ensureSessionIsFresh()
    // A repeated start keeps the first start time, so the iteration's duration is not shortened.
    if (deepPracticeIterationStartTime == 0L) {
      deepPracticeIterationStartTime = systemTimeMs()
    }
  }

  fun endDeepPracticeIteration() {
    if (isActive) {
      val sessionDurationMs = currentDeepPracticeSessionDurationMs
      addPracticeTime(sessionDurationMs)
      Application.instance.preferences.addPracticeTimeMs(sessionDurationMs)
      Application.instance.tracker.incrementMetric("Practice time, min", msToMin(sessionDurationMs))
      Log.d("Practice Session Timer", String.format("%d ms elapsed", elapsedPracticeTimeMs))
    }

    // Runs even when no iteration was active, so every end call refreshes the last activity time.
    deepPracticeIterationStartTime = 0L
    lastActivityRealtimeMs = systemTimeMs()
  }

  fun addPracticeTime(practiceTimeMs: Long) {
    elapsedPracticeTimeMs += practiceTimeMs
    freemium.spendFreeTimeMs(practiceTimeMs)
  }

  fun addFinishedExercise(context: ExerciseContext) {
    exercises.add(context)
  }

  fun reset() {
    startTime = systemTimeMs()
    lastActivityRealtimeMs = systemTimeMs()
    elapsedPracticeTimeMs = 0
    deepPracticeIterationStartTime = 0L
    exercises.clear()
  }

  private fun systemTimeMs(): Long {
    return System.currentTimeMillis()
  }

  private fun msToMin(ms: Long): Float {
    // For example, 90000 ms gives 1.5 minutes.
    return (ms / 1000.0f) / 60.0f
  }

  // Starts a new session when there was no activity yet or the user was idle longer than the configured timeout
  private fun ensureSessionIsFresh() {
    val idleTimeMin = msToMin(systemTimeMs() - lastActivityRealtimeMs)
    val sessionIsAbandoned = idleTimeMin > settings.sessionTimeoutBeforeNewMin
    val noItemsInSession = lastActivityRealtimeMs == 0L
    if (noItemsInSession || sessionIsAbandoned) {
      reset()
    }
  }

  override fun toString(): String {
    return String.format(
      Locale.US, "Last activity = %d; elapsedPracticeTimeMs = %dms; %d finished exercises",
      lastActivityRealtimeMs, elapsedPracticeTimeMs, exercises.size
    )
  }
}
