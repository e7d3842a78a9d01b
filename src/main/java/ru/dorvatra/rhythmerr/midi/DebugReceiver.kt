/*
 * Shows every MIDI note and command it receives as a short Android toast, so incoming input can be
 * checked by eye. It leaves onConnected and onDisconnected as the empty defaults.
 */
package ru.dorvatra.rhythmerr.midi

import android.content.Context
import android.widget.Toast

import org.jetbrains.anko.runOnUiThread

class DebugReceiver(val context: Context) : MidiEventsReceiver() {
  private fun debugMessage(msg: String) {
    // MIDI callbacks may arrive off the UI thread, so the toast is posted through runOnUiThread;
    // inside the block, this is the context.
    context.runOnUiThread {
      Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
  }

  override fun noteOn(channel: Byte, timestamp: Long, pitch: Byte, velocity: Byte) {
    debugMessage("noteOn: channel=$channel, timestamp=$timestamp, pitch=$pitch, velocity=$velocity")
  }

  override fun noteOff(channel: Byte, timestamp: Long, pitch: Byte, velocity: Byte) {
    debugMessage("noteOff: channel=$channel, timestamp=$timestamp, pitch=$pitch, velocity=$velocity")
  }

  override fun channelCommand(command: Byte, channel: Byte, timestamp: Long, data1: Byte, data2: Byte) {
    debugMessage("channelCommand [$command]: channel=$channel, timestamp=$timestamp, bytes: $data1, $data2")
  }

  override fun systemCommand(statusByte: Int, timestamp: Long, data: ByteArray, offset: Int, count: Int) {
    // offset and count mark where this message's bytes lie inside data.
    debugMessage("systemCommand [$statusByte]: timestamp=$timestamp, data=$data, offset=$offset, count=$count")
  }
}
