/*
 * Immutable record of one detected audio event: its type and the sample indices where it begins
 * and ends. toString prints only the type and start sample, for example TAP(44100), formatted with
 * Locale.US.
 */
package ru.dorvatra.rhythmerr.audio.recognition;

import java.util.Locale;

public class Event {

    private final EventType eventType;
    private final long startSample;
    private final long endSample;

    public Event(EventType eventType, long startSample, long endSample) {
        this.eventType = eventType;
        this.startSample = startSample;
        this.endSample = endSample;
    }

    public EventType getEventType() {
        return eventType;
    }

    public long getStartSample() {
        return startSample;
    }

    public long getEndSample() {
        return endSample;
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                "%s(%d)", eventType, startSample);
    }

}
