/*
 * Keeps the first USB MIDI device that has an output port connected and forwards its data to a
 * MidiEventsReceiver through a MidiFramer. Construction registers a device callback and connects
 * at once. Every added or removed device then triggers connect or disconnect, and connect
 * disconnects first, so the previous port and device are released before a new one is chosen.
 * Connection events are reported to the EventTracker, and destroy must be called to unregister the
 * callback and release the device.
 */
package ru.dorvatra.rhythmerr.midi

import android.content.Context
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiDeviceStatus
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort

import com.google.firebase.crashlytics.FirebaseCrashlytics

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.info
import org.jetbrains.anko.midiManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import ru.dorvatra.rhythmerr.tracking.Category
import ru.dorvatra.rhythmerr.tracking.EventProperties
import ru.dorvatra.rhythmerr.tracking.EventTracker

class MidiSupport(val context: Context, val receiver: MidiEventsReceiver) : AnkoLogger,
  KoinComponent {

  private val midiManager: MidiManager
  /**
   * Non-null only after a port was opened, which is also when the receiver was told onConnected.
   */
  private var midiOutputPort: MidiOutputPort? = null
  private var openedDevice: MidiDevice? = null
  private var midiFramer: MidiFramer? = null

  private val eventTracker by inject<EventTracker>()

  private val deviceCallback = object : MidiManager.DeviceCallback() {

    override fun onDeviceStatusChanged(status: MidiDeviceStatus) {
      super.onDeviceStatusChanged(status)
      log("Device status: $status")
    }

    // Removing any device, not only the opened one, drops the current connection.
    override fun onDeviceRemoved(device: MidiDeviceInfo) {
      super.onDeviceRemoved(device)
      log("Disconnected MIDI-device: $device")
      trackDeviceEvent(device, "Disconnected MIDI-device")
      disconnect()
    }

    override fun onDeviceAdded(device: MidiDeviceInfo) {
      super.onDeviceAdded(device)
      log("Connected MIDI-device: $device")
      trackDeviceEvent(device, "Connected MIDI-device")
      // Adding any device reruns the selection, which may pick the same device or a different
      // first USB device.
      connect()
    }
  }

  init {
    midiManager = context.midiManager
    midiManager.registerDeviceCallback(deviceCallback, null)
    connect()
  }

  private fun trackDeviceEvent(device: MidiDeviceInfo, event: String) {
    eventTracker.trackEvent(
      Category.ACTIVATION,
      event,
      EventProperties.properties("MIDI-device" to device.toString())
    )
  }

  fun log(message: String) {
    info(message)
  }

  fun connect() {
    disconnect()
    val devices = midiManager.devices
    // First USB device that can send MIDI data to us
    val myMidiDevice: MidiDeviceInfo? = devices
      .filter { it.outputPortCount > 0 && it.type == MidiDeviceInfo.TYPE_USB }
      .firstOrNull()
    if (myMidiDevice != null) {
      // Opening completes asynchronously in this listener, so the fields are set here and not by
      // the time connect returns.
      midiManager.openDevice(myMidiDevice, { midiDevice ->
        // A failed open passes null, and then no port is opened.
        val midiDeviceInfo = midiDevice?.info ?: myMidiDevice
        // Index 0 is the first output port, and the filter above ensures at least one exists.
        val openOutputPort = midiDevice?.openOutputPort(0)
        if (openOutputPort != null) {
          midiFramer = MidiFramer(receiver)
          openOutputPort.connect(midiFramer)
          receiver.onConnected(midiDeviceInfo)
          trackDeviceEvent(midiDeviceInfo, "Opened MIDI-port")
          log("Connected to device: $midiDeviceInfo")
        }
        // Assigned even on failure, so a null midiDevice leaves both fields null.
        midiOutputPort = openOutputPort
        openedDevice = midiDevice
      }, null)
    }


  }

  fun disconnect() {
    try {
      // onDisconnected fires only when a port was opened, pairing it with onConnected; the framer
      // is detached before the port is closed.
      if (midiOutputPort != null) {
        receiver.onDisconnected()
        midiFramer?.let { midiOutputPort?.disconnect(it) }
        midiFramer = null
        midiOutputPort?.close()
      }
      midiOutputPort = null
      openedDevice?.close()
      openedDevice = null
    } catch (e: Exception) {
      error("Unable to close MIDI port", e)
      FirebaseCrashlytics.getInstance().recordException(e)
    }
  }

  fun destroy() {
    disconnect()
    // After this, device additions and removals no longer reconnect.
    midiManager.unregisterDeviceCallback(deviceCallback)
  }
}
