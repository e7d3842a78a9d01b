/*
 * Wraps a Neuroph multilayer perceptron built from a NeuralNetworkConfig, and that config is also
 * what gets stored. save copies the current weights into the config and serializes it, and load
 * deserializes a config and builds a fresh network from it. Training runs back-propagation with a
 * custom error function that averages each sample's largest output error. It prints progress on
 * every learning event, writes snapshots during long runs and saves again when learning ends. calc
 * feeds one feature vector through the network and returns its outputs.
 */
package ru.dorvatra.rhythmerr.audio.recognition.nn;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.neuroph.core.Neuron;
import org.neuroph.core.data.DataSet;
import org.neuroph.core.events.LearningEvent;
import org.neuroph.core.events.LearningEventListener;
import org.neuroph.core.exceptions.NeurophException;
import org.neuroph.core.learning.error.ErrorFunction;
import org.neuroph.nnet.MultiLayerPerceptron;
import org.neuroph.nnet.learning.BackPropagation;

/**
 * Wrapper around Neuroph neural network
 * Gives API to train and save with some defaults like error function and logging during training.
 */
public class SoundRecognitionNeuralNetwork {

    /**
     * Resolved against the process working directory; an existing file at this path is
     * overwritten.
     */
    private static final String DEFAULT_MODEL_FILE_PATH = "SoundEventRecognition/src/main/resources/model.nnet";
    /**
     * Classpath location read by loadFromDefaultResource, separate from the file path that save
     * writes to.
     */
    private static final String DEFAULT_MODEL_RESOURCE_PATH = "/model.nnet";

    private final MultiLayerPerceptron neuralNetwork;
    private final NeuralNetworkConfig config;

    /**
     * Used by both the public constructor and load, so a fresh network and a loaded one go through
     * the same config.buildNetwork call.
     */
    private SoundRecognitionNeuralNetwork(NeuralNetworkConfig config) {
        this.config = config;
        this.neuralNetwork = config.buildNetwork();
    }

    /**
     * For example, 4 outputs give a hidden layer of 120 neurons.
     */
    public SoundRecognitionNeuralNetwork(int inputSize, int outputSize) {
        // hidden layer size is derived from the output size
        this(new NeuralNetworkConfig(inputSize, outputSize * 30, outputSize));
    }

    /**
     * Writes each input value into the matching input neuron, runs one forward pass and returns
     * the output layer values. An array longer than the input layer throws
     * ArrayIndexOutOfBoundsException.
     */
    public double[] calc(float[] input) {
        Neuron[] inputNeurons = neuralNetwork.getInputNeurons();
        for (int i = 0; i < input.length; i++) {
            inputNeurons[i].setInput(input[i]);
        }
        neuralNetwork.calculate();
        return neuralNetwork.getOutput();
    }

    /**
     * Sized from the live network, so its rows fit train and calc without further checks.
     */
    public DataSet createDataSet() {
        return new DataSet(neuralNetwork.getInputsCount(), neuralNetwork.getOutputsCount());
    }

    /**
     * Learning stops at maxError, or when the error changes by less than a tenth of it for 50
     * iterations; with maxError 0.05 that threshold is 0.005.
     */
    public void train(DataSet trainSet, double maxError) {
        BackPropagation learningRule = neuralNetwork.getLearningRule();
        learningRule.setMaxError(maxError);
        learningRule.setMinErrorChange(maxError / 10);
        learningRule.setMinErrorChangeIterationsLimit(50);
        // The listener is removed when learning ends, so repeated training prints and snapshots
        // once, not once per earlier call.
        LearningEventListener listener = new LearningEventListener() {
            @Override
            public void handleLearningEvent(LearningEvent event) {
                Integer currentIteration = learningRule.getCurrentIteration();
                System.out.printf(Locale.US, "%s: iteration %d, error %.5f%n",
                        event.getEventType(),
                        currentIteration,
                        learningRule.getErrorFunction().getTotalError());
                // The first snapshot is at iteration 400, then one every 100 iterations, each
                // overwriting the same model file.
                if (currentIteration > 300 && currentIteration % 100 == 0) {
                    System.out.print("Saving snapshot... ");
                    save();
                    System.out.println("Done");
                }
                // Neuroph 2.92 counts the small error changes but no longer stops on them itself.
                if (learningRule.getMinErrorChangeIterationsCount() >= learningRule.getMinErrorChangeIterationsLimit()) {
                    learningRule.stopLearning();
                }
            }
        };
        learningRule.addListener(listener);
        // A new instance on each call, so the error sums of one training run never carry into the
        // next.
        learningRule.setErrorFunction(new AvgMaxErrorFunction());
        neuralNetwork.learn(trainSet);
        learningRule.removeListener(listener);
        // Persists the final weights even when learning stopped early on the small-change limit.
        save();
    }

    /**
     * Save model to file
     */
    public void save() {
        // The config carries the weights, so they are copied in just before writing; failures
        // surface as an unchecked NeurophException.
        try (OutputStream fileOut = new FileOutputStream(DEFAULT_MODEL_FILE_PATH)) {
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(fileOut));
            config.setWeights(neuralNetwork.getWeights());
            out.writeObject(config);
            // Pushes the buffered bytes to fileOut before try-with-resources closes it; without
            // this the end of the object stream would be lost.
            out.flush();
        } catch (IOException e) {
            throw new NeurophException("Unable to write model to file", e);
        }
    }

    /**
     * Load NN from file on resources
     */
    public static SoundRecognitionNeuralNetwork loadFromDefaultResource() {
        // A missing resource still ends in the NeurophException thrown by load, since load catches
        // every Exception.
        return load(SoundRecognitionNeuralNetwork.class.getResourceAsStream(DEFAULT_MODEL_RESOURCE_PATH));
    }

    /**
     * The stream is closed in all cases. A stream holding something other than a
     * NeuralNetworkConfig fails on the cast and is wrapped the same way.
     */
    public static SoundRecognitionNeuralNetwork load(InputStream stream) {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(stream))) {
            NeuralNetworkConfig config = (NeuralNetworkConfig) in.readObject();
            return new SoundRecognitionNeuralNetwork(config);
        } catch (Exception e) {
            throw new NeurophException("Unable to load model from file", e);
        }
    }

    /**
     * Error function that averages the maximum absolute output error of each sample,
     * counting a maximum above 0.45 as a full error of 1
     */
    private class AvgMaxErrorFunction implements ErrorFunction {

        /**
         * n counts samples since the last reset, and sum holds their capped maximum errors.
         */
        private int n;
        private double sum;

        @Override
        public double getTotalError() {
            // Zero samples give 0 rather than a division by zero.
            return n > 0 ? sum / n : 0d;
        }

        /**
         * Neuroph 2.92 asks the error function for the error vector (target minus output) it
         * back-propagates.
         */
        @Override
        public double[] calculatePatternError(double[] predictedOutput, double[] targetOutput) {
            // Sized by the target, so the predicted array must be at least as long.
            double[] outputError = new double[targetOutput.length];
            for (int i = 0; i < outputError.length; i++) {
                outputError[i] = targetOutput[i] - predictedOutput[i];
            }
            // Each pattern's error is added to the running total before it is returned for
            // back-propagation.
            addOutputError(outputError);
            return outputError;
        }

        /**
         * Example: errors {0.1, -0.3} add 0.3, and errors {0.5, 0} add 1 because 0.5 exceeds 0.45.
         * After these two samples getTotalError returns 0.65.
         */
        public void addOutputError(double[] output) {
            double max = 0;
            for (double aDouble : output) {
                max = Math.max(Math.abs(aDouble), max);
            }
            if (max > 0.45) max = 1;
            sum += max;
            ++n;
        }

        @Override
        public void reset() {
            // Clears both counters so the next average starts from nothing.
            n = 0;
            sum = 0d;
        }

    }

}
