package ru.dorvatra.rhythmerr.audio.common;

/**
 * Static helpers for mixing, gain and normalisation of PCM16 values.
 */
public class AudioMath {

    private AudioMath() {
        // no instances
    }

    /**
     * Добавить один аудио-отсчёт к другому, с мягкой коррекцией.
     *
     * Простое сложение двух сигналов вызывает переполнение, когда сумма
     * превышает максимально допустимые значения, что при записи в буфер
     * усекает сигнал и воспринимается на слух как щелчок. Решение в том,
     * чтобы сложить сигналы с умноженными амплитудами чтобы получить
     * единичный сигнал в диапазоне точно целевого диапазона.
     *
     * @param sample1 отсчёт-сигнал
     * @param sample2 отсчёт-сигнал
     * @return сложенный, но не выходящий за пределы допустимого отсчёт-сигнал
     */
    public static int mixSamples(int sample1, int sample2) {
        // Skips the division when one input is silent, so silence mixed in leaves the other sample
        // exactly as it was.
        if (sample1 == 0 || sample2 == 0) {
            // если один из отсчётов нулевой, результат — другой отсчёт
            return sample1 | sample2;
        }
        // The formula below keeps to ±32767: -32768 mixed with a loud sample of the other sign would
        // leave PCM16 or flip the sign, so it counts as -32767.
        sample1 = Math.max(sample1, -Short.MAX_VALUE);
        sample2 = Math.max(sample2, -Short.MAX_VALUE);

        // MAX_VAL_SQUARE is a long, so the product is done in long arithmetic. The sum itself is
        // still added as int.
        long normalTargetInt = (sample1 + sample2) * MAX_VAL_SQUARE;
        // Computes (a+b) / (1 + a·b/M²) with M = 32767. Two full-scale samples 32767+32767 give
        // 65534 / 2 = 32767, which stays inside PCM16.
        return Math.round((float) normalTargetInt / (sample1 * sample2 + MAX_VAL_SQUARE));
    }

    private static final long MAX_VAL_SQUARE = (long) Short.MAX_VALUE *
            (long) Short.MAX_VALUE;

    /**
     * Коэффициент усиления сигнала (множитель) для указанного изменения
     * громкости в дБ.
     *
     * @param deltaInDb изменение громкости (плюс или минус)
     * @return множитель громкости, вида «21.12» или «0.1» или «1.0».
     */
    public static double getSignalGainForVolumeChangeInDb(float deltaInDb) {
        // Uses deltaInDb / 40, so +40 dB gives a factor of 10 and -40 dB gives 0.1. 0 dB gives
        // 1.0.
        return Math.pow(10, deltaInDb / 40);
    }

    /**
     * Оцифровать линейное значение громкости, переданное на ограниченный
     * простым линейным ползунком громкости, чтобы получить множитель громкости.
     *
     * @param volume значение от 0 до 1 включительно
     * @return множитель громкости (усиления) сигнала
     */
    public static double linearVolumeToLog(float volume) {
        // After negation, the formula below works out to 48·volume − 48 dB. Volume 1 gives 0 dB
        // and a gain of 1.0. Volume 0 gives -48 dB and a gain of about 0.063.
        volume = 0 - volume;
        // в лог-ном масштабе от -48.0 дБ до 0.0 дБ
        return getSignalGainForVolumeChangeInDb(-48.0F * volume + -48.0F);
    }

    /**
     * Преобразовать 16-битовый семпл PCM-аудио, который теоретически может
     * оказаться в диапазона от -32768, в значение примерно от -1.0 до 1.0.
     *
     * Отрицательные значения нормализуются примерно к диапазону [-1.0;0), а
     * положительные – к диапазону (0;1.0].
     *
     * @param pcm16Sample 16-битовое значение амплитуды аудио
     * @return значение
     */
    public static double shortToDouble(short pcm16Sample) {
        // Divides by 32767 rather than 32768, so -32768 maps slightly below -1.0, to about
        // -1.00003.
        return pcm16Sample / 32_767.0;
    }

    /**
     * Преобразовать 16-битовый семпл PCM-аудио, который теоретически может
     * оказаться в диапазона от -32768, в значение примерно от -1.0 до 1.0.
     *
     * Отрицательные значения нормализуются примерно к диапазону [-1.0;0), а
     * положительные – к диапазону (0;1.0].
     *
     * @param pcm16Sample 16-битовое значение амплитуды аудио
     * @return значение
     */
    public static float shortToFloat(short pcm16Sample) {
        // Float counterpart of shortToDouble with the same scaling and the same slight overshoot
        // for -32768.
        return pcm16Sample / 32_767F;
    }

}
