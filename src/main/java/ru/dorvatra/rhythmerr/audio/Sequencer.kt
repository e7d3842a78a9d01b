/*
 * Coordinates a playback session. runSession clears finished jobs on the audio context, finishes
 * the previous session and builds a new one with the supplied builder. It then passes each queued
 * sound to the subclass's scheduleSound, split into a whole measure and a fractional position.
 * runTasks runs tasks without sound at once and delays sound-linked tasks by the session latency,
 * using jobs launched on the core scope and kept in a shared set. shutdown clears isAlive so that
 * later calls are ignored, then cancels the active jobs.
 */
package ru.dorvatra.rhythmerr.audio

import android.os.SystemClock
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.dorvatra.rhythmerr.CoroutineScopes
import ru.dorvatra.rhythmerr.rhythm.TimeSignature
import kotlin.math.floor

/**
 * Base class that schedules session sounds and runs sequencer tasks on the audio and core scopes
 */
abstract class Sequencer : KoinComponent {

    protected companion object {
        /**
         * Remaining waits of this many milliseconds or less are skipped, so the block runs at once
         * instead of suspending briefly.
         */
        val delayIgnoreThresholdMs = 15L
    }

    val mainScope: CoroutineScope get() = scopes.core

    val audioScope: CoroutineScope get() = scopes.audio

    val scopes: CoroutineScopes by inject()

    /**
     * Replaced only inside runSession; it starts with default MusicParams so the session-derived
     * getters have a value before the first run.
     */
    var session = SequencerSession(MusicParams(), this)
        private set
    protected val jobs = mutableSetOf<Job>()

    protected var isAlive = true
        private set

    /**
     * Starts new session. If another session is launched, it finish before a new one start
     */
    suspend fun runSession(musicParams: MusicParams, sessionBuilder: suspend SequencerSession.() -> Unit) {
        scopes.withAudioContext {
            if (!isAlive) {
                return@withAudioContext
            }
            stopAndReset()
            session.finish()
            session = SequencerSession(musicParams, this@Sequencer)
            sessionBuilder(session)
            scheduleSessionSoundsAndStart()
        }
    }

    suspend fun <T> withAudioContext(actionInContext: suspend CoroutineScope.() -> T): T {
        return withContext(audioScope.coroutineContext) { actionInContext() }
    }

    protected open suspend fun scheduleSessionSoundsAndStart() {
        with(session) {
            sounds.forEach {
                // Keys are music times, so a key of 2.75 is scheduled at measure 2, position 0.75.
                val musicTime = it.key.toFloat()
                val soundTask = it.value
                scheduleSound(
                    floor(musicTime).toInt(),
                    musicTime - floor(musicTime),
                    soundTask
                )
            }
            // Clearing the map stops a later call from scheduling the same sounds again.
            sounds.clear()
        }
    }

    protected abstract fun scheduleSound(
        measure: Int,
        position: Float,
        soundTask: PlaySoundTask
    )

    /**
     * Drops completed jobs from the tracked set
     */
    open suspend fun stopAndReset() {
        withAudioContext {
            jobs.retainAll { !it.isCompleted }
        }
    }

    /**
     * Run tasks with if they have sound run at proper time and other part run immediately,
     * @param tasks tasks to run
     */
    suspend fun runTasks(tasks: Collection<SequencerTask>) {
        if (tasks.isEmpty()) {
            return
        }
        withAudioContext {
            if (!isAlive) {
                return@withAudioContext
            }
            withContext(mainScope.coroutineContext) {
                try {
                    // Tasks with isDelayWithSound wait for the latency so they line up with
                    // audible sound; the others run first, before the delayed ones are queued.
                    val (delayedTasks, tasksToRunImmediately) = tasks.partition { it.isDelayWithSound }
                    runTasksImmediately(tasksToRunImmediately)
                    runDelayedTasks(delayedTasks)
                } catch (e: Exception) {
                    // Exceptions from the immediate tasks or from queuing the delayed ones are
                    // reported and swallowed; exceptions inside the launched delayed job are not
                    // caught here.
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }
    }

    protected suspend fun runTasksImmediately(tasks: Collection<SequencerTask>) {
        scopes.withCoreContext {
            tasks.forEach {
                it.execute()
            }
        }
    }

    protected suspend fun runDelayedInCoreContext(delayMs: Long, block: suspend CoroutineScope.() -> Unit) {
        // The target time is fixed before switching context, so time spent reaching the audio
        // context counts toward the delay: with 100 ms requested and a launch 30 ms later, it
        // waits 70 ms.
        val timeMillisForStart = SystemClock.uptimeMillis() + delayMs
        withAudioContext {
            if (!isAlive) { return@withAudioContext }
            jobs += mainScope.launch {
                val delay = timeMillisForStart - SystemClock.uptimeMillis()
                if (delay > delayIgnoreThresholdMs) {
                    delay(delay)
                }
                block()
            }
        }
    }

    suspend fun shutdown() {
        withAudioContext {
            // Set before cancelling, so runSession, runTasks and runDelayedInCoreContext return
            // without work from then on.
            isAlive = false
            jobs.filter { it.isActive }.forEach {
                it.cancelAndJoin()
            }
            // The joined jobs are now complete, so this call removes them from the set.
            stopAndReset()
        }
    }

    protected suspend fun runDelayedTasks(delayedTask: List<SequencerTask>) {
        if (delayedTask.isEmpty()) {
            return
        }
        runDelayedInCoreContext(sessionTimeController.latencyMs) {
            delayedTask.forEach {
                it.execute()
            }
        }
    }

    internal val sessionTimeController get() = session.timeController

    val tempoBpm get() = sessionTimeController.tempoBpm

    val timeSignature: TimeSignature get() = sessionTimeController.timeSignature

}
