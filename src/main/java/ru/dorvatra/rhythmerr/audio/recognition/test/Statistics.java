/*
 * Tallies how recognized sound events compare with expected ones and derives percentages and a
 * rating from the counts. Matches, wrong types and unexpected events are fed in one by one, then
 * scanMissedEvents counts the expected times left unmatched. Every percentage shares one
 * denominator, expected plus unexpected events, so reading them before that scan leaves missed
 * events out of the total.
 */
package ru.dorvatra.rhythmerr.audio.recognition.test;

import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ru.dorvatra.rhythmerr.audio.recognition.EventType;

/**
 * Accumulates numbers of a recognition test. Also provides strings and rating
 */
class Statistics implements StatisticsView
{
    /**
     * Expected event times already matched once, kept in a TreeSet so a second match of an equal
     * time is detected.
     */
    private final Set<Double> matchedTimes = Sets.newTreeSet();
    private int matchedEvents;
    private double matchedEventsDistanceSquareSum;
    private int wrongTypeEvents;
    private int unexpectedEvents;
    private int missedEvents;
    private int totalExpectedEvents;

    void addMatchedEvent(Map.Entry<Double, EventType> matchedEventEntry, double distance)
    {
        // A first match of a time counts as one expected event; a repeat of the same time counts
        // as unexpected instead, yet both add to matchedEvents and to the distance sum.
        if (!matchedTimes.add(matchedEventEntry.getKey()))
            unexpectedEvents++;
        else
            totalExpectedEvents++;
        matchedEvents++;
        matchedEventsDistanceSquareSum += Math.pow(distance, 2);
    }

    void addUnexpectedEvent()
    {
        unexpectedEvents++;
    }

    void addEventWithWrongType()
    {
        wrongTypeEvents++;
    }

    /**
     * Returns, sorted, the expected times no match has claimed. Each call adds them to the missed
     * and expected totals again, so call it once, after all matches are recorded.
     */
    Set<Double> scanMissedEvents(Set<Double> expectedEventTimes)
    {
        TreeSet<Double> copy = Sets.newTreeSet();
        copy.addAll(expectedEventTimes);
        copy.removeAll(matchedTimes);
        missedEvents += copy.size();
        totalExpectedEvents += copy.size();
        return copy;
    }

    @Override
    public int rating()
    {
        // Example: 8 matched, 1 wrong type, 1 unexpected and 10 expected give (8 - 1 - 1) * 100 /
        // 11 = 54; a negative numerator is clamped to 0.
        return percentFromTotalExpected(matchedEvents - wrongTypeEvents - unexpectedEvents);
    }

    @Override
    public String toString()
    {
        return String.format(Locale.US, "Statistics\n" +
                        "\tMatched %d events (%d%%)\n" +
                        "\tAvg distance square root: %.5f\n" +
                        "\tWrong event type detected in %d cases (%d%%)\n" +
                        "\tUnexpected events detected %d times (%d%%)\n" +
                        "\tMissed %d expected events (%d%%)\n" +
                        "\tRATING %d%%",
                matchedEvents, matchedPercent(),
                avgDistanceSquareSqrt(),
                wrongTypeEvents, wrongTypePercent(),
                unexpectedEvents, unexpectedPercent(),
                missedEvents, missedPercent(),
                rating());
    }

    @Override
    public double avgDistanceSquareSqrt()
    {
        // Root mean square distance, e.g. distances 3 and 4 give sqrt(25 / 2) = 3.53553; 0 when
        // nothing matched, which avoids dividing by zero.
        return matchedEvents > 0 ? Math.sqrt(matchedEventsDistanceSquareSum / matchedEvents) : 0;
    }

    @Override
    public int missedPercent()
    {
        return missedEvents > 0 ? percentFromTotalExpected(missedEvents) : 0;
    }

    @Override
    public int unexpectedPercent()
    {
        return percentFromTotalExpected(unexpectedEvents);
    }

    @Override
    public int wrongTypePercent()
    {
        return percentFromTotalExpected(wrongTypeEvents);
    }

    @Override
    public int matchedPercent()
    {
        return percentFromTotalExpected(matchedEvents);
    }

    private int percentFromTotalExpected(int value)
    {
        // With a zero denominator, a zero value reports 0% and any other value reports 100%.
        return percentFromTotalExpected(value, value == 0 ? 0 : 100);
    }

    private int percentFromTotalExpected(int value, int zeroTotalExpectedValue)
    {
        int denominator = totalExpectedEvents + unexpectedEvents;
        if (denominator > 0)
            return Math.max(0, value * 100 / denominator);
        return zeroTotalExpectedValue;
    }
}
