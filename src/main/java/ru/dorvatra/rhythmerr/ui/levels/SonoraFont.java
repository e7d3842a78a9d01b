/*
 * Maps numbers and note, rest, dot, bar-line and staff symbols to glyph characters of a typeface
 * loaded from the app's assets, so callers draw notation as text set in getTypeface(). Durations
 * missing from the switch tables, and any non-StandardDuration, map to one fallback glyph; digit
 * methods turn a number into one glyph per decimal digit through a lookup table.
 */
package ru.dorvatra.rhythmerr.ui.levels;

import android.content.Context;
import android.graphics.Typeface;

import ru.dorvatra.rhythmerr.rhythm.Duration;
import ru.dorvatra.rhythmerr.rhythm.StandardDuration;

public class SonoraFont {
    private final Typeface typeface;
    private static final long serialVersionUID = 659612792568835733L;

    /**
     * Fallback glyph returned by the note and rest lookups for any duration they do not map.
     */
    private static final char UNKNOWN_NOTE = '\uf0ad';

    /**
     * Indexed by decimal digit value, so DIGITS[7] is the glyph for 7.
     */
    private final static char[] DIGITS = { '\uf030', '\uf031', '\uf032', '\uf033', '\uf034', '\uf035', '\uf036', '\uf037', '\uf038', '\uf039' };

    private final static char[] ITALICS_DIGITS = { };

    private final static char[] FINGERINGS_DIGITS = { };

    public SonoraFont(Context ctx) {
        typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/SONORA3.TTF");
    }

    public Typeface getTypeface() {
        return typeface;
    }

    /**
     * Forms a digits for numbers in regular size
     * @param num - number
     * @return Array of digits
     */
    public char[] getDigits(int num) {
        // Each character of the decimal string is parsed back to its digit and replaced by that
        // digit's glyph, e.g. 34 gives "34", then DIGITS[3] and DIGITS[4]; a negative number
        // leaves a '-' that Integer.parseInt rejects with NumberFormatException.
        char[] ch = String.valueOf(num).toCharArray();
        for (int i = 0; i < ch.length; i++) {
            ch[i] =DIGITS[Integer.parseInt(""+ch[i])];
        }

        return ch;
    }

    public char[] getFingeringsDigits(int num) {
        char[] ch = String.valueOf(num).toCharArray();
        for (int i = 0; i < ch.length; i++) {
            ch[i] = FINGERINGS_DIGITS[Integer.parseInt(""+ch[i])];
        }

        return ch;
    }

    /**
     * Forms a digits for numbers in italics size
     * @param num - number
     * @return Array of digits
     */
    public char[] getItalicDigits(int num) {
        char[] ch = String.valueOf(num).toCharArray();
        for (int i = 0; i < ch.length; i++) {
            ch[i] = ITALICS_DIGITS[Integer.parseInt(""+ch[i])];
        }

        return ch;
    }

    public String getName() {
        return "SONORA";
    }

    /**
     * Unlike the stem-up and rest lookups, this takes a StandardDuration directly, so a null
     * figure throws NullPointerException at the switch; HALF_TRIPLET_NOTE is not listed here and
     * gets UNKNOWN_NOTE.
     */
    public char getNoteStemDownChar(StandardDuration figure) {
        switch (figure) {
            case HALF:
                return '\uf048';
            case QUARTER:
            case TWO_TRIPLET_NOTES:
                return '\uf051';

            case EIGHTH:
            case DOTTED_EIGHTH:
            case TRIPLET_NOTE:
                return '\uf045';

            case SIXTEENTH:
                return '\uf052';
            case THIRTY_SECOND:
                return '\uf058';
            case SIXTY_FOURTH:
                return '\uf01d';

            case WHOLE:
                return '\uf092';

            default:
                return UNKNOWN_NOTE;
        }
    }

    public char getNoteStemUpChar(Duration figure) {

        // instanceof is false for null, so null and non-standard durations both return
        // UNKNOWN_NOTE here and the cast below cannot fail.
        if (!(figure instanceof StandardDuration)) {
            return UNKNOWN_NOTE;
        }

        switch ((StandardDuration) figure) {
            case HALF:
                return '\uf068';
            case QUARTER:
            // TWO_TRIPLET_NOTES and HALF_TRIPLET_NOTE share the quarter glyph, while TRIPLET_NOTE
            // and DOTTED_EIGHTH below share the eighth glyph.
            case TWO_TRIPLET_NOTES:
            case HALF_TRIPLET_NOTE:
                return '\uf071';

            case EIGHTH:
            case DOTTED_EIGHTH:
            case TRIPLET_NOTE:
                return '\uf065';

            case SIXTEENTH:
                return '\uf072';
            case THIRTY_SECOND:
                return '\uf078';
            case SIXTY_FOURTH:
                return '\uf01c';

            case WHOLE:
                return '\uf092';

            default:
                return UNKNOWN_NOTE;
        }
    }

    public char getNoteWithoutStem() {
        return '\uf0cf';
    }

    public char getRestChar(Duration figure) {
        // Same guard as getNoteStemUpChar; HALF_TRIPLET_NOTE has no rest glyph here and falls to
        // UNKNOWN_NOTE.
        if (!(figure instanceof StandardDuration)) {
            return UNKNOWN_NOTE;
        }

        switch ((StandardDuration) figure) {
            case HALF:
                return '\uf0ee';
            case QUARTER:
            case TWO_TRIPLET_NOTES:
                return '\uf0ce';

            case EIGHTH:
            case DOTTED_EIGHTH:
            case TRIPLET_NOTE:
                return '\uf0e4';

            case SIXTEENTH:
                return '\uf0c5';
            case THIRTY_SECOND:
                return '\uf0a8';
            case SIXTY_FOURTH:
                return '\uf0f4';

            case WHOLE:
                return '\uf0b7';

            default:
                return UNKNOWN_NOTE;
        }
    }

    public char getDot() {
        return '\uf06b';
    }

    public char[] getTimeSignatureDigits(int num) {
        return getDigits(num);
    }

    public char[] getTupletDigits(int num) {
        return getItalicDigits(num);
    }

    /**
     * The type argument is not read; every call returns the same bar-line glyph.
     */
    public char getBarLine(byte type) {
        return '\uf05c';
    }

    public char getStaffFiveLines() {
        return '\uf03d';
    }
}
