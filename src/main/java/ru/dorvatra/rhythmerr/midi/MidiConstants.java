package ru.dorvatra.rhythmerr.midi;

/**
 * Message lengths from the MIDI 1.0 specification.
 */
public class MidiConstants {

    private MidiConstants() {
        // no instances
    }

    /**
     * Length of the whole message, status byte included, that the status byte starts. SysEx
     * (0xF0) has no fixed length and gives 0, as does a data byte.
     */
    public static int getBytesPerMessage(byte statusByte) {
        // Masking turns the signed byte into 0..255, so 0x90 reads as 144, not -112.
        int status = statusByte & 0xFF;
        if (status < 0x80) {
            return 0;
        }
        if (status < 0xF0) {
            // Channel messages: program change and channel pressure carry one data byte, the
            // others (note off/on, key pressure, control change, pitch bend) two.
            int command = status & 0xF0;
            // The low nibble is the channel: 0xC5 gives 2, 0x93 gives 3.
            return (command == 0xC0 || command == 0xD0) ? 2 : 3;
        }
        switch (status) {
            case 0xF0: // SysEx start
                return 0;
            case 0xF1: // MTC quarter frame
            case 0xF3: // song select
                return 2;
            case 0xF2: // song position pointer
                return 3;
            default: // tune request, SysEx end, undefined and real-time messages
                return 1;
        }
    }
}
