/*
 * Converts between event types and the network's numeric vectors. It widens extracted features to
 * doubles, builds one-hot target vectors, and picks the strongest output above 0.5 as the detected
 * type.
 */
package ru.dorvatra.rhythmerr.audio.recognition.nn;

import ru.dorvatra.rhythmerr.audio.recognition.EventType;

class Conversions {

    static double[] floatsToDoubles(float[] input) {
        double[] out = new double[input.length];
        for (int i = 0; i < input.length; i++)
            out[i] = input[i];
        return out;
    }

    static double[] nnOutputForEventType(EventType eventType) {
        // The constant whose ordinal equals this size gets an all-zero target.
        int outputSize = EventType.values().length -1;//excluding NOISE
        double[] out = new double[outputSize];
        if(eventType.ordinal() < outputSize) {
            out[eventType.ordinal()] = 1.0;
        }
        return out;
    }

    static EventType eventTypeFromNnOutput(double[] in) {
        double maxVal = 0.0;
        EventType type = EventType.NOISE;
        for (int i = 0; i < in.length; i++) {
            // Outputs at or below 0.5 never win, so an output that is weak everywhere yields
            // NOISE.
            if(in[i] > 0.5 && in[i] > maxVal) {
                type = EventType.values()[i];
                maxVal = in[i];
            }
        }
        return type;
    }
}
