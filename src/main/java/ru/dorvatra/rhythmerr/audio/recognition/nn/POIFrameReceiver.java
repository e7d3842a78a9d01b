/*
 * Callback that turns a sample window and its time into an event type.
 */
package ru.dorvatra.rhythmerr.audio.recognition.nn;

import ru.dorvatra.rhythmerr.audio.recognition.EventType;

interface POIFrameReceiver {
    EventType processFrame(short[] frameData, double timeSeconds);
}
