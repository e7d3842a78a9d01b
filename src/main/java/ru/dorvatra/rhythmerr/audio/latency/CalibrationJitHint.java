/*
 * Calibration hints, each holding in stringId the Android string resource id of its text.
 */
package ru.dorvatra.rhythmerr.audio.latency;

import ru.dorvatra.rhythmerr.R;

public enum CalibrationJitHint {
    TAP_HARDER(R.string.calibrate_hint_tap_stronger),
    INCREASE_VOLUME(R.string.calibrate_hint_2),
    NOT_SO_FAST(R.string.calibrate_hint_slower);

    final int stringId;

    CalibrationJitHint(int stringId) {
        this.stringId = stringId;
    }
}
