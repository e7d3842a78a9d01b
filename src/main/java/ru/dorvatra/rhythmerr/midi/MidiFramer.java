/*
 * Turns a raw MIDI byte stream, which may arrive split across several onSend calls, into whole
 * messages for a MidiEventsReceiver. onSend walks the bytes and keeps running status, the count of
 * data bytes still needed and any open SysEx in fields, so this state carries from one call to the
 * next. Complete frames go to sendFrame, which splits channel messages into command and channel
 * for sendChannelCommand and passes every other frame to systemCommand. SysEx and real-time bytes
 * are forwarded as slices of the caller's array, while channel and system common messages are
 * assembled in mBuffer.
 */
package ru.dorvatra.rhythmerr.midi;

import android.content.Context;
import android.media.midi.MidiReceiver;

import java.io.IOException;

public class MidiFramer extends MidiReceiver {

    private MidiEventsReceiver mReceiver;

    /**
     * Holds at most a status slot plus two data bytes. mCount is the next write index and starts
     * at 1, leaving slot 0 for the status.
     */
    private byte[] mBuffer = new byte[3];
    private int mCount;
    /**
     * Data bytes still missing for the current message. Zero or less means data bytes are ignored
     * until a new status byte arrives.
     */
    private int mNeeded;
    /**
     * Stays true across calls, so a SysEx that is not closed by the end of one buffer resumes from
     * offset 0 of the next.
     */
    private boolean mInSysEx;

    private byte mRunningStatus;
    private Context context;

    public MidiFramer(MidiEventsReceiver receiver) {
        mReceiver = receiver;
    }

    // Splits the incoming bytes into complete MIDI messages and passes them to the receiver.
    @Override
    public void onSend(byte[] data, int offset, int count, long timestamp) throws IOException {

        // A SysEx still open from an earlier call starts at the first byte of this buffer.
        int sysExStartOffset = (mInSysEx ? offset : -1);

        for (int i = 0; i < count; ++i) {
            byte currentByte = data[offset];
            int currentInt = currentByte & 0xFF;
            if (currentInt >= 0x80) { // status byte?
                if (currentInt < 0xF0) { // channel message
                    // Only the running status is recorded here. mBuffer[0] is filled when the last
                    // data byte arrives.
                    mRunningStatus = currentByte;
                    mCount = 1;
                    mNeeded = MidiConstants.getBytesPerMessage(currentByte) - 1;
                } else if (currentInt < 0xF8) { // system common
                    if (currentInt == 0xF0) { // SysEx Start
                        mInSysEx = true;
                        sysExStartOffset = offset;
                    } else if (currentInt == 0xF7) { // SysEx End
                        if (mInSysEx) {
                            // The frame runs from F0 through this F7 inclusive. An F7 with no
                            // SysEx open is dropped.
                            sendFrame(data, sysExStartOffset, offset - sysExStartOffset + 1, timestamp);
                            mInSysEx = false;
                            sysExStartOffset = -1;
                        }
                    } else {
                        mBuffer[0] = currentByte;
                        mRunningStatus = 0; // cancels running status
                        mCount = 1;
                        mNeeded = MidiConstants.getBytesPerMessage(currentByte) - 1;
                    }

                } else { // real-time
                    if (mInSysEx) {
                        // A real-time byte may interrupt a SysEx, so the SysEx bytes before it are
                        // flushed, the byte is sent alone, and the SysEx restarts just after it.
                        sendFrame(data, sysExStartOffset, offset - sysExStartOffset, timestamp);
                        sysExStartOffset = offset + 1;
                    }
                    sendFrame(data, offset, 1, timestamp);
                }
            } else if (mInSysEx || mNeeded <= 0) {
                // Do nothing but wait for system exclusive, or for a status byte when none is in
                // effect (joined mid-stream, or after a system message).
            }
            // Else data byte.
            else {
                // Example: with getBytesPerMessage(0x90) giving 3, the stream 90 3C 64 3C 00 fills
                // slots 1 and 2, sends 90 3C 64, resets mNeeded to 2, then sends 90 3C 00 using
                // running status.
                mBuffer[mCount++] = currentByte;
                if (--mNeeded == 0) {
                    if (mRunningStatus != 0) {
                        // A system common message has running status 0 and keeps the status byte
                        // stored in slot 0 earlier.
                        mBuffer[0] = mRunningStatus;
                    }
                    sendFrame(mBuffer, 0, mCount, timestamp);
                    // Setup to use running status if it continues. A system message has none, and
                    // gets -1.
                    mNeeded = MidiConstants.getBytesPerMessage(mRunningStatus) - 1;
                    mCount = 1;
                }
            }
            ++offset;
        }

        // Flushes a SysEx left open at the end of the buffer. The bound check skips an empty
        // slice, e.g. when the last byte was real-time.
        if (sysExStartOffset >= 0 && sysExStartOffset < offset) {
            sendFrame(data, sysExStartOffset, offset - sysExStartOffset, timestamp);
        }
    }

    private void sendFrame(byte[] data, int offset, int count, long timestamp) {
        byte currentByte = data[offset];
        int currentInt = currentByte & 0xFF;
        if (currentInt >= 0x80 && currentInt < 0xF0) {
            byte cmd = (byte) (currentByte & 0xF0);
            // note-off, note-on, aftertouch, control change, pitch bend
            byte channel = (byte) (currentByte & 0x0F);
            // Short frames such as two-byte messages get 0 for the missing data bytes.
            byte byte1 = (count >= 2) ? data[offset + 1] : 0;
            byte byte2 = (count >= 3) ? data[offset + 2] : 0;
            sendChannelCommand(cmd, channel, byte1, byte2, timestamp);
        } else {

            // SysEx continuation slices start with a data byte below 0x80, so they also arrive
            // here, with the unsigned first byte as status.
            mReceiver.systemCommand(currentInt, timestamp, data, offset, count);
        }
    }

    private void sendChannelCommand(byte cmd, byte channel, byte byte1, byte byte2, long timeStamp) {
        switch (cmd) {
            case (byte) 0x80: {
                mReceiver.noteOff(channel, timeStamp, byte1, byte2);
                break;
            }
            case (byte) 0x90: {
                // A note-on with velocity 0 is reported as noteOff. Data bytes are below 0x80, so
                // the signed byte comparison holds.
                if (byte2 > 0) {
                    mReceiver.noteOn(channel, timeStamp, byte1, byte2);
                } else {
                    mReceiver.noteOff(channel, timeStamp, byte1, byte2);
                }
                break;
            }
            default: {
                // cmd keeps the high nibble only, e.g. 0xB3 arrives as cmd 0xB0 with channel 3.
                mReceiver.channelCommand(cmd, channel, timeStamp, byte1, byte2);
                break;
            }
        }
    }
}
