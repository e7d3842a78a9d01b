/*
 * Keeps event times in seconds, sorted, against their event types. It reads and writes them as
 * tab-separated Audacity label files and answers nearest-event lookups. In files, a type is stored
 * as the first letter of its name, and one static table maps letters back to types. The index
 * changes only through put and loading, while getEventsIndex hands out a read-only live view.
 */
package ru.dorvatra.rhythmerr.audio.recognition.test;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;

import ru.dorvatra.rhythmerr.audio.recognition.EventType;

/**
 * Holds events and their timings. Decodes Audacity-exported label .txt files into sorted map.
 */
public class EventTimingMap {

    /**
     * Keyed by first letter; uniqueIndex throws at class initialisation if two event types share a
     * first letter.
     */
    private final static Map<String, EventType> EVENT_TYPE_SHORTCUTS =
            Maps.uniqueIndex(Iterators.forArray(EventType.values()), new Function<EventType, String>() {
                @Override
                public String apply(EventType input) {
                    return input.name().substring(0, 1);
                }
            });

    /**
     * Sorted by time; putting an existing time replaces its type.
     */
    private final NavigableMap<Double, EventType> eventsIndex = Maps.newTreeMap();
    private final NavigableMap<Double, EventType> eventsIndexView = Collections.unmodifiableNavigableMap(eventsIndex);

    public EventTimingMap() {
    }

    public EventTimingMap(File file) throws IOException {
        loadFromAudacityExportedLabelsFile(file);
    }

    private void loadFromAudacityExportedLabelsFile(File file) throws IOException {
        // a missing label file leaves the map empty
        if (file.isFile()) {
            try (InputStreamReader in = new InputStreamReader(new BufferedInputStream(new FileInputStream(file)))) {
                // Each row holds start time, end time and label; only the start and the label are
                // used.
                CSVReader reader = new CSVReader(in, '\t');
                String[] arr;
                while ((arr = reader.readNext()) != null) {
                    // Accepts a comma decimal separator, so "1,5" reads as 1.5. A label letter not
                    // in the table stores a null type.
                    eventsIndex.put(Double.valueOf(arr[0].replace(',', '.')),
                            EVENT_TYPE_SHORTCUTS.get(arr[2]));
                }
            }
        }
    }

    public NavigableMap<Double, EventType> getEventsIndex() {
        return eventsIndexView;
    }

    public EventType getNearestEvent(double eventTime, double tolerance, EventType defaultEventType) {
        Map.Entry<Double, EventType> eventKeyType = getNearestEntry(eventTime);
        // The tolerance is strict: an event exactly tolerance away falls back to the default.
        if (eventKeyType != null && Math.abs(eventTime - eventKeyType.getKey()) < tolerance) {
            return eventKeyType.getValue();
        }
        return defaultEventType;
    }

    /**
     * Returns null only for an empty map. Example: with events at 1.0 and 2.0, a query of 1.6
     * gives 2.0, while 1.5 is a tie and gives the lower 1.0. An exact time is both floor and
     * ceiling and is returned as is.
     */
    public Map.Entry<Double, EventType> getNearestEntry(double eventTime) {
        Map.Entry<Double, EventType> highEntry = eventsIndexView.ceilingEntry(eventTime);
        Map.Entry<Double, EventType> lowEntry = eventsIndexView.floorEntry(eventTime);
        if (highEntry == null && lowEntry == null) {
            return null;
        } else if (highEntry != null && lowEntry != null) {
            if (Math.abs(eventTime - highEntry.getKey()) < Math.abs(eventTime - lowEntry.getKey())) {
                return highEntry;
            } else {
                return lowEntry;
            }
        } else {
            // Only one side exists, so the query lies before the first event or after the last.
            return MoreObjects.firstNonNull(highEntry, lowEntry);
        }
    }

    public void put(double eventTime, EventType eventType) {
        eventsIndex.put(eventTime, eventType);
    }

    public void saveToAudacityLabelFile(File labelFilename) {
        try (OutputStreamWriter writer =
                new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(labelFilename)))){
            CSVWriter csvWriter = new CSVWriter(writer, '\t');
            for (Map.Entry<Double, EventType> event : eventsIndex.entrySet()) {
                String[] line = new String[3];
                // Start and end are written as the same time, with six decimals in US format. The
                // label is the first letter, so the file reads back through the shortcut table.
                line[0] = line[1] = String.format(Locale.US, "%.6f", event.getKey());
                line[2] = event.getValue().name().substring(0, 1);
                // False turns off quoting of fields.
                csvWriter.writeNext(line, false);
            }
            csvWriter.flush();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int size() {
        return eventsIndex.size();
    }
}
