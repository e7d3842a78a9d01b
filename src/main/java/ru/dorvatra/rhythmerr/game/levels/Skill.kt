/*
 * Describes a trainable skill as an exercise type, a set of figures and a time signature. The two
 * concrete subclasses fix the exercise type. Equality and hashing use only those three values, and
 * the id strings are built from the same values.
 */
package ru.dorvatra.rhythmerr.game.levels

import java.io.Serializable
import ru.dorvatra.rhythmerr.rhythm.TimeSignature

sealed class Skill constructor(
    val type: ExerciseType,
    val figures: Set<RhythmicFigure>,
    val timeSignature: TimeSignature
) : Serializable {

    fun id(): String = longId()

    /**
     * The figures are compared as a set, so the order and repetition of the array passed to a
     * subclass do not matter. Each subclass sets a different type, which keeps the two kinds
     * apart.
     */
    override fun equals(other: Any?): Boolean =
        if (other === this) true else
            other is Skill &&
                    type == other.type &&
                    figures == other.figures &&
                    timeSignature == other.timeSignature

    override fun hashCode(): Int =
        (type.hashCode() * 31 +
                figures.hashCode()) * 31 +
                timeSignature.hashCode()

    override fun toString(): String {
        return shortId()
    }

    /**
     * Joins the type's shortName, the figures' short names and the time signature, for example
     * "…[4,T23]@…". The figure order follows the set's iteration order.
     */
    fun shortId(): String {
        return "${type.shortName}[${figures.map(RhythmicFigure::shortName).joinToString(",")}]@$timeSignature"
    }

    private fun longId(): String =
        "$type(figures=$figures@$timeSignature)"

    /**
     * Duplicate figures in the array collapse when it is converted with toSet.
     */
    class SightReading(pattern: Array<RhythmicFigure>, timeSignature: TimeSignature = TimeSignature.DEFAULT) :
        Skill(ExerciseType.SIGHT_READING, pattern.toSet(), timeSignature)

    class RepeatPattern(pattern: Array<RhythmicFigure>, timeSignature: TimeSignature = TimeSignature.DEFAULT) :
        Skill(ExerciseType.QUESTION_AND_ANSWER, pattern.toSet(), timeSignature)
}
