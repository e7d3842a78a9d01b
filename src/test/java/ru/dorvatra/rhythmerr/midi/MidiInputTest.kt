/*
 * Plugs a simulated USB MIDI keyboard into the app and checks how its input is used. The
 * Robolectric shadows make `MidiManager` list one keyboard named "Keys" and open it synchronously,
 * or report a failed open when `failsToOpen` is set. `MidiDevice` and `MidiOutputPort` are built
 * through reflection with empty constructors, and the receiver the app connects to the port is
 * kept in the static `connected`. The first test drives the calibration screen until the port is
 * connected and the name is shown, sends two note-ons into the receiver and counts the analytics
 * log events. The second test makes opening fail and checks that no connection is reported. Both
 * static flags outlive a test, which is why the second test resets `failsToOpen` in `finally`.
 */
package ru.dorvatra.rhythmerr.midi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView
import java.io.FileDescriptor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import ru.dorvatra.rhythmerr.R
import ru.dorvatra.rhythmerr.game.Intents
import ru.dorvatra.rhythmerr.app.AppTestSupport.waitUntil
import ru.dorvatra.rhythmerr.ui.MainActivity

/** A USB keyboard plugged in: the MIDI service lists it and opens its output port. */
@Implements(MidiManager::class)
class KeyboardMidiManager {
    /**
     * Callbacks are ignored; the device list never changes.
     */
    @Implementation
    fun registerDeviceCallback(callback: MidiManager.DeviceCallback, handler: Handler?) {}

    @Implementation
    fun unregisterDeviceCallback(callback: MidiManager.DeviceCallback) {}

    /**
     * Every call returns the same single keyboard.
     */
    @Implementation
    fun getDevices() = arrayOf(keyboard)

    @Implementation
    fun openDevice(info: MidiDeviceInfo, listener: MidiManager.OnDeviceOpenedListener, handler: Handler?) {
        // The listener is called at once on the calling thread and the handler is ignored. The
        // device is built with null binders, which works because the `KeyboardMidiDevice` shadow
        // replaces its constructor. When `failsToOpen` is set, a null device is passed instead.
        listener.onDeviceOpened(if (failsToOpen) null else ReflectionHelpers.callConstructor(MidiDevice::class.java,
            ClassParameter.from(MidiDeviceInfo::class.java, info),
            ClassParameter(Class.forName("android.media.midi.IMidiDeviceServer"), null),
            ClassParameter(Class.forName("android.media.midi.IMidiManager"), null),
            ClassParameter(android.os.IBinder::class.java, null), ClassParameter(android.os.IBinder::class.java, null)))
    }

    companion object {
        var failsToOpen = false
        /**
         * A USB device whose only listed port name is the output "out", named "Keys" through the
         * name property that the calibration screen is expected to show.
         */
        val keyboard = MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, 1, 0, 1, emptyArray(), arrayOf("out"),
            Bundle().apply { putString(MidiDeviceInfo.PROPERTY_NAME, "Keys") }, false, 0)
    }
}

@Implements(MidiDevice::class)
class KeyboardMidiDevice {
    /**
     * A no-op constructor, so a device built with null service binders does not touch them.
     */
    @Implementation
    protected fun __constructor__(info: MidiDeviceInfo, server: android.media.midi.IMidiDeviceServer?, manager: android.media.midi.IMidiManager?,
                                  clientToken: android.os.IBinder?, deviceToken: android.os.IBinder?) {}

    /**
     * Returns the keyboard whatever info the device was built with.
     */
    @Implementation
    fun getInfo() = KeyboardMidiManager.keyboard

    /**
     * Builds a port around a fresh, unopened descriptor; the port's own constructor is replaced by
     * `KeyboardOutputPort`.
     */
    @Implementation
    fun openOutputPort(portNumber: Int): MidiOutputPort = ReflectionHelpers.callConstructor(MidiOutputPort::class.java,
        ClassParameter.from(FileDescriptor::class.java, FileDescriptor()), ClassParameter.from(Int::class.java, portNumber))
}

@Implements(MidiOutputPort::class)
class KeyboardOutputPort {
    @Implementation
    protected fun __constructor__(server: android.media.midi.IMidiDeviceServer?, token: android.os.IBinder?, fd: FileDescriptor, portNumber: Int) {}

    /**
     * Stores the app's receiver so the test can push bytes into it as if keys had been played.
     */
    @Implementation
    fun onConnect(receiver: MidiReceiver) { connected = receiver }

    @Implementation
    fun onDisconnect(receiver: MidiReceiver) { connected = null }

    @Implementation
    fun close() {}

    companion object {
        /**
         * Volatile because the app writes it on connect while the test's waits read it.
         */
        @Volatile
        var connected: MidiReceiver? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KeyboardMidiManager::class, KeyboardMidiDevice::class, KeyboardOutputPort::class])
class MidiInputTest {

    @Test
    fun noteOnsFromAKeyboardAreTapsInTheCalibration() {
        val app = RuntimeEnvironment.getApplication()
        // Audio permission and the MIDI feature are set so that the app's checks for them pass.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MIDI, true)
        val main = Robolectric.buildActivity(MainActivity::class.java, Intents.calibrateAudioLatency(app)).setup().get()
        // The shadowed manager needs no service, so null is passed; it is registered on the
        // activity's own base context, where the app looks it up.
        Shadow.extract<ShadowContextImpl>(main.baseContext).setSystemService(Context.MIDI_SERVICE, MidiManager(null))
        // Events are read from the log tag the analytics library writes to, and re-read on each
        // call.
        val events = { ShadowLog.getLogsForTag("AppMetrica").map { it.msg } }
        waitUntil { events().any { it.startsWith("Event Calibration opened") } }

        // Pressing the main action leads to the keyboard being opened and its port connected.
        main.findViewById<View>(R.id.mainAction)!!.performClick()
        waitUntil { KeyboardOutputPort.connected != null }
        waitUntil { "Keys" in main.findViewById<TextView>(R.id.midiSupportMessage)!!.text }
        // Two note-ons on channel 0, pitch 60, velocity 100; the test expects only one of them to
        // count as a MIDI answer.
        repeat(2) { KeyboardOutputPort.connected!!.send(byteArrayOf(0x90.toByte(), 60, 100), 0, 3) }
        waitUntil { events().any { it.startsWith("Event Answered using MIDI") } }
        assertEquals(1, events().count { it.startsWith("Event Answered using MIDI") })
    }

    @Test
    fun aKeyboardThatFailsToOpenLeavesMidiOff() {
        val app = RuntimeEnvironment.getApplication()
        // Registered on the application's base context because `MidiSupport` is given the
        // application.
        Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService(Context.MIDI_SERVICE, MidiManager(null))
        val connected = mutableListOf<MidiDeviceInfo>()
        KeyboardMidiManager.failsToOpen = true
        try {
            // Created and destroyed at once; since the shadow opens synchronously, any connection
            // callback would already have run.
            MidiSupport(app, object : MidiEventsReceiver() {
                override fun onConnected(deviceInfo: MidiDeviceInfo) { connected += deviceInfo }
            }).destroy()
        } finally {
            // Reset so that opening succeeds again for tests that run afterwards.
            KeyboardMidiManager.failsToOpen = false
        }
        assertEquals(listOf<MidiDeviceInfo>(), connected)
    }
}
