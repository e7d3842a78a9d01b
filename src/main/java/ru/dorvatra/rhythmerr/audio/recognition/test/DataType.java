/*
 * Names each kind of training data by the subdirectory it lives in and its file extension, and
 * gives a filter for that extension.
 */
package ru.dorvatra.rhythmerr.audio.recognition.test;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Train data is stored in subdirectories of the main data directory
 */
public enum DataType {
    AUDIO ("records", ".mp3"),
    NOISE("noise", ".mp3"),
    LABELS("labels", ".txt"),
    DETECTED_EVENTS("detected", ".txt");

    public final String subPath;
    public final String ext;

    DataType(String subPath, String ext) {
        this.subPath = subPath;
        this.ext = ext;
    }

    /**
     * Matches only the suffix, case-sensitively, so "a.MP3" is rejected.
     */
    FilenameFilter filenameFilter() {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(ext);
            }
        };
    }
}
