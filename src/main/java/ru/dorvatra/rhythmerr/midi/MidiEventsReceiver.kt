/*
 * Defines the callbacks through which MIDI input is delivered. Each one has an empty body, so a
 * subclass overrides only the events it needs.
 */
package ru.dorvatra.rhythmerr.midi

import android.media.midi.MidiDeviceInfo

abstract class MidiEventsReceiver {

  /**
   * Called with the device whose output port was just opened; onDisconnected is called before that
   * port is closed.
   */
  open fun onConnected(deviceInfo: MidiDeviceInfo) {
  }

  open fun onDisconnected() {
  }

  open fun noteOn(channel: Byte, timestamp: Long, pitch: Byte, velocity: Byte) {
  }

  open fun noteOff(channel: Byte, timestamp: Long, pitch: Byte, velocity: Byte) {
  }

  open fun channelCommand(command: Byte, channel: Byte, timestamp: Long, data1: Byte, data2: Byte) {
  }

  open fun systemCommand(statusByte: Int, timestamp: Long, data: ByteArray, offset: Int, count: Int) {
  }
}
