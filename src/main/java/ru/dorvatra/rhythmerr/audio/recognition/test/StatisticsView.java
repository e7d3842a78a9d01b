/*
 * Read-only access to a recognition test's match distance, outcome percentages and rating.
 */
package ru.dorvatra.rhythmerr.audio.recognition.test;

public interface StatisticsView
{
    double avgDistanceSquareSqrt();

    int missedPercent();

    int unexpectedPercent();

    int wrongTypePercent();

    int matchedPercent();

    int rating();
}
