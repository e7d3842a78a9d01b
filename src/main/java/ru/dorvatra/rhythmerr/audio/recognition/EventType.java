/*
 * Kinds of audio event a detector can report: tap, beep or noise.
 */
package ru.dorvatra.rhythmerr.audio.recognition;

public enum EventType {

    TAP, BEEP, NOISE

}
