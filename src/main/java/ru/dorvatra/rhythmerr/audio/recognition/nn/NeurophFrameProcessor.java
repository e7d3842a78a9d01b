/*
 * Classifies a point-of-interest frame by extracting its spectral features and running them
 * through the pretrained network; the frame time is ignored.
 */
package ru.dorvatra.rhythmerr.audio.recognition.nn;

import ru.dorvatra.rhythmerr.audio.recognition.EventType;

public class NeurophFrameProcessor implements POIFrameReceiver {

    private final SoundFeaturesExtractor featuresExtractor = new SoundFeaturesExtractor();
    /**
     * Loaded once per instance, at construction.
     */
    private final SoundRecognitionNeuralNetwork nn = SoundRecognitionNeuralNetwork.loadFromDefaultResource();

    @Override
    public EventType processFrame(short[] frameData, double timeSeconds) {
        float[] features = featuresExtractor.extractFeatures(frameData);
        return Conversions.eventTypeFromNnOutput(nn.calc(features));
    }
}
