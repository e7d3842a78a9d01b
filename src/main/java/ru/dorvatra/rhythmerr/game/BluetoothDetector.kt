/*
 * Reports whether audio output goes through Bluetooth, as an extension on Context and on
 * GameState.
 */
package ru.dorvatra.rhythmerr.game

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

fun GameState.isUsingBluetoothAudio() = context().isUsingBluetoothAudio()

fun Context.isUsingBluetoothAudio(): Boolean {
    return (getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.run {
        // From API 23, output devices are searched for A2DP or SCO types; older versions use the
        // AudioManager flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val btHeadset = getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .find { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
            return btHeadset != null
        } else {
            return isBluetoothScoOn || isBluetoothA2dpOn

        }
    } ?: false
}
