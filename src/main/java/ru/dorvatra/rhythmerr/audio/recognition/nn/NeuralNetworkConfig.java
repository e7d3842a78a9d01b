/*
 * Serializable description of a multilayer perceptron, holding its layer sizes and an optional
 * flat weight list, which buildNetwork turns into a Neuroph network.
 */
package ru.dorvatra.rhythmerr.audio.recognition.nn;

import java.io.Serializable;

import org.neuroph.nnet.MultiLayerPerceptron;

class NeuralNetworkConfig implements Serializable {

    static final long serialVersionUID = 1L;

    private final int[] layerSizes;
    private double[] weights;

    public NeuralNetworkConfig(int... layerSizes) {
        // The given array is kept as passed, not copied.
        this.layerSizes = layerSizes;
    }

    /**
     * Unboxes into a fresh primitive array; a null element throws on unboxing.
     */
    public void setWeights(Double[] weights) {
        this.weights = new double[weights.length];
        for (int i = 0; i < weights.length; i++) {
            this.weights[i] = weights[i];
        }
    }

    MultiLayerPerceptron buildNetwork() {
        MultiLayerPerceptron neuralNetwork = new MultiLayerPerceptron(layerSizes);
        // Without stored weights, the network keeps Neuroph's own initial weights.
        if(weights != null) {
            neuralNetwork.setWeights(weights);
        }
        return neuralNetwork;
    }
}
