/*
 * Finds training files by data type under a base path, creating each type's directory on first
 * access. Files tied to an audio file, such as labels, share its name with the extension swapped
 * and live in that type's directory.
 */
package ru.dorvatra.rhythmerr.audio.recognition.test;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Helps to locate files with train data
 */
public class TrainDataLocator
{
    public static final String DEFAULT_DATA_PATH = "SoundEventRecognition/data/";

    private final String projectSubdirectory;

    public TrainDataLocator()
    {
        this(DEFAULT_DATA_PATH);
    }

    public TrainDataLocator(String projectSubdirectory)
    {
        this.projectSubdirectory = projectSubdirectory;
    }

    public File getDirectory(DataType dataType)
    {
        // The path is plain concatenation, so the base path needs a trailing separator, as the
        // default has; mkdir makes only the last level and its result is not checked.
        File dataDir = new File(projectSubdirectory + dataType.subPath);
        if (!dataDir.exists())
            dataDir.mkdir();
        return dataDir;
    }

    public List<File> getAudioFiles()
    {
        return getFiles(DataType.AUDIO);
    }

    public List<File> getNoiseFiles()
    {
        return getFiles(DataType.NOISE);
    }

    private List<File> getFiles(DataType dataType)
    {
        File dataDirectory = getDirectory(dataType);
        File[] audioFiles = dataDirectory.listFiles(dataType.filenameFilter());
        // listFiles returns null when the path is not a readable directory, which becomes an empty
        // list.
        return audioFiles != null ? Lists.newArrayList(audioFiles) : Collections.emptyList();
    }

    public File findLabelFileForAudio(File audioFile)
    {
        return getAssociatedFile(audioFile, DataType.LABELS);
    }

    File getAssociatedFile(File audio, DataType associatedDataType)
    {
        String audioFilename = audio.getName();
        // String.replace swaps every occurrence of the audio extension text in the name, not only
        // a trailing one.
        String associatedFilename = audioFilename.replace(DataType.AUDIO.ext, associatedDataType.ext);
        return new File(getDirectory(associatedDataType), associatedFilename);
    }

    public File getAmbientNoiseFile()
    {
        // Only builds the path; the file is not checked for existence.
        return new File(getDirectory(DataType.NOISE), "ambient_noise.mp3");
    }
}
