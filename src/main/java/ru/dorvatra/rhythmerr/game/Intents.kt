/*
 * Builds intents for the app's screens. Latency calibration opens the same main activity as a
 * lesson start and differs only by its action string.
 */
package ru.dorvatra.rhythmerr.game

import android.content.Context
import android.content.Intent
import org.jetbrains.anko.intentFor
import ru.dorvatra.rhythmerr.ui.MainActivity
import ru.dorvatra.rhythmerr.ui.preferences.PreferencesActivity

object Intents {
  fun calibrateAudioLatency(context: Context): Intent = context
    .intentFor<MainActivity>()
    .setAction("CALIBRATE_LATENCY")

  fun preferences(context: Context) = context.intentFor<PreferencesActivity>()
  fun startLesson(context: Context) = context.intentFor<MainActivity>()
}
