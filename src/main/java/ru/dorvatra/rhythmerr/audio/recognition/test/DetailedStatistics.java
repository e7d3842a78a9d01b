/*
 * Aggregates detection results into one overall Statistics and one Statistics per event type,
 * updating both on each call from the match listener. scanMissedEvents runs after all detections
 * to find expected events that were never matched. toString renders the overall block followed by
 * each type's block.
 */
package ru.dorvatra.rhythmerr.audio.recognition.test;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import ru.dorvatra.rhythmerr.audio.recognition.EventType;

/**
 * Contains general match stats + stats by event type
 * Works with EventMatchListener
 */
public class DetailedStatistics {

    private final Statistics generalStatistics = new Statistics();

    /**
     * A HashMap, so the per-type blocks in toString come out in no fixed order.
     */
    private final Map<EventType, Statistics> eventTypeStatistics = Maps.newHashMap();

    /**
     * Creates the per-type statistics lazily, so only types that were seen, expected or queried
     * appear in the report.
     */
    private Statistics statisticsForEventType(EventType eventType) {
        Statistics statistics = eventTypeStatistics.get(eventType);
        if (statistics == null) {
            statistics = new Statistics();
            eventTypeStatistics.put(eventType, statistics);
        }
        return statistics;
    }

    /**
     * The match is credited to the expected event's type.
     */
    void addMatchedEvent(Map.Entry<Double, EventType> expectedEvent, double distance) {
        generalStatistics.addMatchedEvent(expectedEvent, distance);
        statisticsForEventType(expectedEvent.getValue()).addMatchedEvent(expectedEvent, distance);
    }

    /**
     * Charged to the detected type, since no expected type applies.
     */
    void addUnexpectedEvent(final EventType eventType) {
        generalStatistics.addUnexpectedEvent();
        statisticsForEventType(eventType).addUnexpectedEvent();
    }

    /**
     * Charged to the expected type, not the detected one.
     */
    void addEventWithWrongType(EventType expectedType, EventType actualType) {
        generalStatistics.addEventWithWrongType();
        statisticsForEventType(expectedType).addEventWithWrongType();
    }

    /**
     * Every expected type gets a per-type missed scan, also a type with no detections; the general
     * scan covers every expected event.
     */
    Set<Double> scanMissedEvents(final Map<Double, EventType> eventsIndex) {
        // Creates a per-type entry for each expected type before the key set is iterated.
        for (EventType expectedType : eventsIndex.values()) {
            statisticsForEventType(expectedType);
        }
        for (final EventType eventType : eventTypeStatistics.keySet()) {
            // A live filtered view of the index that holds only the times of this type.
            Map<Double, EventType> timesByEventType = Maps.filterValues(eventsIndex, new Predicate<EventType>() {
                @Override
                public boolean apply(EventType input) {
                    return input == eventType;
                }
            });
            statisticsForEventType(eventType).scanMissedEvents(timesByEventType.keySet());
        }
        // Returns the missed times found by the general statistics, across all types.
        return generalStatistics.scanMissedEvents(eventsIndex.keySet());
    }

    public StatisticsView getGeneralStatistics() {
        return generalStatistics;
    }

    public StatisticsView getStatisticsForEventType(EventType eventType) {
        return statisticsForEventType(eventType);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("General statistics:\n");
        sb.append(generalStatistics.toString());
        sb.append("\n\nStatistics by event type:\n\n");
        for (Map.Entry<EventType, Statistics> typedStats : eventTypeStatistics.entrySet()) {
            sb.append(typedStats.getKey().name());
            sb.append(' ');
            sb.append(typedStats.getValue());
            sb.append("\n\n");
        }
        return sb.toString();
    }

}
