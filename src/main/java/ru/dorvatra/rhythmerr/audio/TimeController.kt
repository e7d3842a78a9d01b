package ru.dorvatra.rhythmerr.audio

import android.os.SystemClock
import android.util.Log

import ru.dorvatra.rhythmerr.rhythm.DurationCalculator

internal class TimeController(musicParams: MusicParams) {

    val tempoBpm = musicParams.tempoBpm
    val timeSignature = musicParams.timeSignature
    /**
     * Steps per measure at a resolution of 48 per whole note; in 4/4 that is 48 * 4 / 4 = 48, in
     * 6/8 it is 48 * 6 / 8 = 36.
     */
    val measureSteps = divider * timeSignature.beats() / timeSignature.noteValue()
    val durationCalculator = DurationCalculator(timeSignature, tempoBpm)

    /**
     * Latency of the engine, so the sound time is shifted after being played.
     */
    internal var latencyMs: Long = 0L
        private set

    /**
     * The latest known position, in steps of a measure (see [measureSteps]).
     * To get current time, add time passed since [lastPositionUpdateUptimeMillis] .
     */
    internal var position: Int = 0
        private set

    /**
     * The system time at which [position] is relevant
     */
    internal var lastPositionUpdateUptimeMillis = 0L
        private set


    fun setPosition(currentPosition: Int, delayMs: Long, systemTime: Long = systemTime()) {
        when {
            // Position may only move forward; a smaller value is logged and ignored, leaving
            // latency and timestamp unchanged too.
            currentPosition < position -> {
                Log.w(
                    javaClass.simpleName,
                    "Position in session ($this) can't be decreased from $position to $currentPosition"
                )
            }
            else -> {
                position = currentPosition
                latencyMs = delayMs
                lastPositionUpdateUptimeMillis = systemTime
            }
        }
    }

    fun getMusicTime(): Float {
        return position.toFloat() / measureSteps
    }

    fun getMusicTimeWithExtrapolation(): Float {
        return getMusicTime(systemTime())
    }

    /**
     * The real time: last available music time, adjusted on how much time passed since it was obtained.
     */
    fun getCurrentTime(): Float {
        // Extrapolates from the last update without removing latency, unlike
        // getMusicTime(uptimeMs).
        return getMusicTime() + durationCalculator.msToPartOfMeasure(systemTime() - lastPositionUpdateUptimeMillis)
    }

    fun getMusicTime(uptimeMs: Long): Float {
        // Shifts the given uptime back by the engine latency so the time maps onto what was
        // actually heard.
        val approxDetectionTime = uptimeMs - latencyMs
        return getMusicTime() + durationCalculator.msToPartOfMeasure(approxDetectionTime - lastPositionUpdateUptimeMillis)
    }

    /**
     * Rounded to the nearest step; with 48 steps, 0.51 of a measure gives step 24.
     */
    fun getMusicTimePosition(musicTime: Float): Int = Math.round(measureSteps * musicTime)

    fun getSystemTimeAtMusicTime(musicTime: Float): Long {
        // Inverse of getMusicTime(uptimeMs): converts the music-time distance to ms and adds
        // latency back.
        return lastPositionUpdateUptimeMillis +
            durationCalculator.partOfMeasureToMs(musicTime - getMusicTime()) +
            latencyMs
    }

    /**
     * Uptime clock, so updates and queries share a monotonic base that excludes deep sleep.
     */
    fun systemTime() = SystemClock.uptimeMillis()

    companion object {
        private const val divider = 48
    }

}
