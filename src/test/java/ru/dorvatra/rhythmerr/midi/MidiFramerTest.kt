/*
 * Feeds raw bytes into `MidiFramer` in chunks and records each decoded callback as a string. The
 * tests cover messages split across calls, running status, messages with one or two data bytes, a
 * system message, and data bytes dropped when no status is in effect.
 */
package ru.dorvatra.rhythmerr.midi

import org.junit.Assert.assertEquals
import org.junit.Test

class MidiFramerTest {

    /**
     * Every callback appends here in the order it is called, so the assertions check order as well
     * as content.
     */
    private val events = mutableListOf<String>()

    private val framer = MidiFramer(object : MidiEventsReceiver() {
        override fun noteOn(channel: Byte, timestamp: Long, pitch: Byte, velocity: Byte) {
            events += "on $channel $pitch $velocity"
        }

        override fun noteOff(channel: Byte, timestamp: Long, pitch: Byte, velocity: Byte) {
            // Velocity is left out of the string; a note-on with velocity 0 (62 under running
            // status 0x93) shows up here.
            events += "off $channel $pitch"
        }

        override fun channelCommand(command: Byte, channel: Byte, timestamp: Long, data1: Byte, data2: Byte) {
            // The command is masked to its unsigned value, so 0xC1 reports 192 with channel 1.
            events += "cmd ${command.toInt() and 0xFF} $channel $data1 $data2"
        }

        override fun systemCommand(statusByte: Int, timestamp: Long, data: ByteArray, offset: Int, count: Int) {
            // `count` includes the status byte, so 0xF2 with two data bytes gives 3.
            events += "sys $statusByte $count"
        }
    })

    /**
     * Each int is narrowed to a byte, so values above 127 such as 0x93 become status bytes; the
     * timestamp is always 0.
     */
    private fun send(vararg bytes: Int) =
        framer.onSend(ByteArray(bytes.size) { bytes[it].toByte() }, 0, bytes.size, 0)

    @Test
    fun framesMessagesOfEachLengthSplitAcrossCalls() {
        // Note on with running status, split between calls; program change has one data byte
        send(0x93, 60)
        // The trailing 0xC1 starts a program change whose data byte 6 arrives only with the next
        // call.
        send(100, 62, 0, 0xC1, 5, 0xC1)
        // 0xF2 takes two data bytes, and then 0xB0 starts a control change with two more.
        send(6, 0xF2, 1, 2, 0xB0, 7, 99)

        assertEquals(
            listOf("on 3 60 100", "off 3 62", "cmd 192 1 5 0", "cmd 192 1 6 0", "sys 242 3", "cmd 176 0 7 99"),
            events
        )
    }

    @Test
    fun dropsDataBytesWithNoStatusInEffect() {
        // joined mid-stream, then after a system message, which ends running status
        send(1, 2, 3, 4, 0x90, 60, 100)
        // After 0xF2 and its two data bytes, 3 and 4 are dropped because the system message ended
        // running status.
        send(0xF2, 1, 2, 3, 4, 0x80, 60, 0)
        assertEquals(listOf("on 0 60 100", "sys 242 3", "off 0 60"), events)
    }
}
