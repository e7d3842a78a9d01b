package ru.dorvatra.rhythmerr.audio.common;

public class SampleRateCalculator {

    private final int sampleRate;

    public SampleRateCalculator(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * Сколько секунд приходится на отсчёт из оцифрованного аудио в выбранной
     * частоте дискретизации.
     *
     * @return длительность одного отсчёта в секундах
     */
    public double dt() {
        // At 44100 Hz this is about 22.7 µs.
        return 1.0 / sampleRate;
    }

    /**
     * Постоянная времени фильтров LPF и HPF.
     *
     * @param cutoffFrequencyHz аудио-частота среза
     * @return постоянная времени RC = 1 / (2π·f)
     */
    public double rc(double cutoffFrequencyHz) {
        // A 1000 Hz cutoff gives RC ≈ 0.000159 s.
        return (1 / (2 * Math.PI)) / cutoffFrequencyHz;
    }

    public int sampleRate() {
        return sampleRate;
    }

    public long samplesToMs(long samples) {
        // Multiplies before dividing, so small counts don't round to zero. A very large samples
        // value can overflow the long.
        return samples * 1000 / sampleRate;
    }

    public double samplesToSeconds(double samples) {
        return samples / sampleRate;
    }

    public long msToSamples(long ms) {
        // 250 ms at 44100 Hz gives 11025 samples.
        return ms * sampleRate / 1000;
    }

}
