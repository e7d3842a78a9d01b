/*
 * Checks that label files are read with comma or dot decimals, keyed by start time, and searched
 * by nearest time, within a tolerance or with a fallback type.
 */
package ru.dorvatra.rhythmerr.audio.recognition.test

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.dorvatra.rhythmerr.audio.recognition.EventType
import java.io.File

class EventTimingMapTest {

    @Test
    fun readsAudacityLabelsAndFindsTheNearestWithinTolerance() {
        val file = File.createTempFile("labels", ".txt").apply { deleteOnExit() }
        file.writeText("0,5\t0,5\tT\n1.250000\t1.300000\tB\n2\t2.5\tN\n")
        val map = EventTimingMap(file)

        assertEquals(mapOf(0.5 to EventType.TAP, 1.25 to EventType.BEEP, 2.0 to EventType.NOISE), map.eventsIndex)
        assertEquals(EventType.BEEP, map.getNearestEvent(1.26, 0.017, EventType.NOISE))
        // 1.3 is 0.05 from 1.25, beyond the 0.017 tolerance, so the default NOISE comes back.
        assertEquals(EventType.NOISE, map.getNearestEvent(1.3, 0.017, EventType.NOISE))
        // 1.6 is 0.35 from 1.25 but 0.4 from 2.0, so 1.25 is nearest; 1.7 is nearer 2.0.
        assertEquals(1.25, map.getNearestEntry(1.6)!!.key, 0.0)
        assertEquals(2.0, map.getNearestEntry(1.7)!!.key, 0.0)
    }
}
