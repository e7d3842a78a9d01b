/*
 * String constants naming the two latency calibration methods, plus the two property names for a
 * measured latency and its calibration method.
 */
package ru.dorvatra.rhythmerr.audio.latency;

public class CalibrationConstants {
    public static final String LATENCY_ACOUSTIC_CALIBRATION = "Acoustic";
    public static final String LATENCY_CALIBRATION_WITH_METRONOME = "Taps with metronome";

    public static final String LATENCY_PROPERTY_NAME = "Measured latency, ms";
    public static final String LATENCY_CALIBRATION_METHOD_PROPERTY_NAME = "Latency calibration method";
}
