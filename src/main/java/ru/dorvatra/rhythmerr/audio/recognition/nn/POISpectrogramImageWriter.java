/*
 * Renders each point-of-interest frame's feature grid as a small grayscale PNG, named by a
 * caller-supplied function of the frame time. Each column is a time frame; each row is a spectrum
 * band, with a bottom row of peak amplitude. It always returns null, so a detector driven by it
 * reports no events. main feeds it silent, single-tone, faded and layered sine frames to produce
 * reference images.
 */
package ru.dorvatra.rhythmerr.audio.recognition.nn;

import com.google.common.base.Function;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;

import ru.dorvatra.rhythmerr.audio.recognition.EventType;

public class POISpectrogramImageWriter implements POIFrameReceiver {

    private final SoundFeaturesExtractor soundFeaturesExtractor = new SoundFeaturesExtractor();
    private final Function<Double, String> fileNameFunction;

    public POISpectrogramImageWriter(Function<Double, String> fileNameFunction) {
        this.fileNameFunction = fileNameFunction;
    }

    @Override
    public EventType processFrame(short[] frameData, double timeSeconds) {
        int width = soundFeaturesExtractor.timeFramesCount();
        int height = soundFeaturesExtractor.timeFrameFeaturesCount();
        // The return value is unused; the getters below read the same internal feature array that
        // this call fills.
        soundFeaturesExtractor.extractFeatures(frameData);
        try {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            // Pixels are laid out row by row with a scan width equal to the frame count, so index
            // band * width + frameNo maps to pixel (frameNo, band).
            int[] pixelValues = new int[soundFeaturesExtractor.size()];
            int i = 0;
            // height - 1 leaves the last row for the amplitude values filled after this loop.
            for (int band = 0; band < height - 1; band++) {
                for (int frameNo = 0; frameNo < width; frameNo++) {
                    float feature = soundFeaturesExtractor.getSpectrumFeature(frameNo, band);
                    pixelValues[i++] = color(feature, 1f);
                }
            }
            for (int frameNo = 0; frameNo < width; frameNo++) {
                pixelValues[i++] = color(soundFeaturesExtractor.getAmplitudeFeature(frameNo), 1f);
            }
            image.setRGB(0, 0, width, height, pixelValues, 0, width);
            String f = fileNameFunction.apply(timeSeconds);
            // The path is relative to the working directory, and the directory is not created
            // here.
            ImageIO.write(image, "png", new File(String.format(Locale.US, "SoundEventRecognition/data/images/%s.png", f)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // No classification is made, so the analyser reports no event for this frame.
        return null;
    }

    public static void main(String[] args) {
        POISpectrogramImageWriter spectrogramImageWriter = new POISpectrogramImageWriter(new Function<Double, String>() {
            @Override
            public String apply(Double input) {
                return String.format(Locale.US, "poi%.3f", input);
            }
        });
        int i;
        int frameSize = SoundFeaturesExtractor.DEFAULT_FRAME_SIZE;
        short[] frameData = new short[frameSize];
        double timeSeconds = 0;
        // Names come from timeSeconds, post-decremented from 0, so the files are poi0.000,
        // poi-1.000, poi-2.000 and so on in call order.
        spectrogramImageWriter.processFrame(frameData, timeSeconds--);
        frameData = addSine(frameData, 100f, 0.3f, 1f);
        spectrogramImageWriter.processFrame(frameData, timeSeconds--);
        Arrays.fill(frameData, (short)0);
        frameData = addSine(frameData, 4000f, 0.3f, 1f);
        spectrogramImageWriter.processFrame(frameData, timeSeconds--);
        // addSine adds into the array in place; with no fill first, this 100 Hz tone layers over
        // the 4000 Hz one.
        frameData = addSine(frameData, 100f, 0.3f, 1f);
        spectrogramImageWriter.processFrame(frameData, timeSeconds--);
        Arrays.fill(frameData, (short)0);
        frameData = addSine(frameData, 1000f, 0.1f, 0f);
        spectrogramImageWriter.processFrame(frameData, timeSeconds--);
        Arrays.fill(frameData, (short)0);
        frameData = addSine(frameData, 1000f, 0.5f, 0f);
        spectrogramImageWriter.processFrame(frameData, timeSeconds--);
        // Doubling from 50 Hz gives 50, 100, ..., 6400 Hz, each alone on a cleared frame.
        for (i = 50; i <= 8000; i *= 2) {
            Arrays.fill(frameData, (short)0);
            frameData = addSine(frameData, i, 1f, 0.5f);
            spectrogramImageWriter.processFrame(frameData, timeSeconds--);
        }
        Arrays.fill(frameData, (short)0);
        // There is no clearing inside this loop: 200, 800 and 3200 Hz accumulate, so each image
        // shows one more tone.
        for (i = 200; i <= 8000; i *= 4) {
            frameData = addSine(frameData, i, 0.05f, 0.5f);
            spectrogramImageWriter.processFrame(frameData, timeSeconds--);
        }
    }

    /**
     * Adds a sine at a fixed 44100 Hz rate, scaled by amplitude times the full short range, under
     * a linear envelope from 1 down to 1 - fadeTo0 at the frame end. For example, fadeTo0 0.5
     * halves the amplitude by the last sample.
     */
    private static short[] addSine(short[] frameData, float freqHz, float amplitude, float fadeTo0) {
        float sampleRate = 44100f;
        for (int i = 0; i < frameData.length; i++) {
            float wavePeriod = sampleRate / freqHz;
            float decay = (1f - i * 1f * fadeTo0 / frameData.length);
            float wave = 32767f * amplitude * decay;
            frameData[i] += Math.round(wave * Math.sin(2 * i * Math.PI / wavePeriod));
        }
        return frameData;
    }

    private int color(float normalizedValue, float maxValue) {
        // Scales a value in [0, maxValue] to 0..255 and repeats it in the red, green and blue
        // bytes to make gray.
        int i = (int) (normalizedValue * 255 / maxValue);
        return i << 16 | i << 8 | i;
    }
}
