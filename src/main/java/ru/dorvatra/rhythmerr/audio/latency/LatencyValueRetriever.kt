/*
 * Estimates latency without measuring, from a CSV asset of per-device values. The header row
 * locates the brand, model, os and latency columns. Each row is then matched case-insensitively
 * against this device, with model checked only inside a brand match and OS only inside a model
 * match. Any read or parse error, including a missing column, is sent to the tracker and yields 0.
 */
package ru.dorvatra.rhythmerr.audio.latency

import android.os.Build
import com.opencsv.CSVReader
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.Charset
import kotlin.math.roundToInt
import ru.dorvatra.rhythmerr.Application

class LatencyValueRetriever {
    fun lookupLatencyOffline(): Int {
        try {
            Application.context.assets.open("audio_latency_db.csv").use {
                val reader = CSVReader(BufferedReader(InputStreamReader(it)))
                with(reader.readNext().toList()) {
                    val brandColumn = indexOf("brand")
                    val modelColumn = indexOf("model")
                    val osColumn = indexOf("os")
                    val latencyColumn = indexOf("latency")
                    val myBrand = android.os.Build.BRAND
                    val myModel = android.os.Build.MODEL
                    val myOS = Build.VERSION.RELEASE
                    val latencyByBrand = mutableListOf<Int>()
                    val latencyByModel = mutableListOf<Int>()
                    var latencyByOS: Int? = null
                    reader.forEach { line ->
                        val latency = line[latencyColumn].toInt()
                        if (myBrand.equals(line[brandColumn], true)) {
                            latencyByBrand += latency
                            if (myModel.equals(line[modelColumn], true)) {
                                latencyByModel += latency
                                if (myOS.equals(line[osColumn], true)) {
                                    latencyByOS = latency
                                }
                            }
                        }
                    }

                    // Prefers the last row matching brand, model and OS, then the rounded mean of
                    // model matches, then that of brand matches, else 0: brand rows 100, 120 and
                    // 140, with model rows 120 and 140 and no OS match, give 130.
                    return latencyByOS ?: if (latencyByModel.isNotEmpty()) latencyByModel.average().roundToInt() else
                        if (latencyByBrand.isNotEmpty()) latencyByBrand.average().roundToInt() else 0
                }
            }
        } catch (e: Exception) {
            Application.instance.tracker.trackError("Unable to read latency info from DB", e)
        }

        return 0
    }

    companion object {
        private val CHARSET_NAME = Charset.defaultCharset().name()
    }
}
