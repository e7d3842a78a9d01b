/*
 * Runs the recognition command-line programs as separate JVMs in a temporary folder laid out as
 * they expect. Recordings, labels and noise are made with the shared sound generator and written
 * as WAV data. The test then checks the training rows, the saved model, the labelled images and
 * the spectrogram frames that the programs write. Every program is started from the working
 * folder, so relative paths resolve inside the temporary folder.
 */
package ru.dorvatra.rhythmerr.audio.recognition.nn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.abs

/** Runs each command in its own JVM in a folder holding SoundEventRecognition/data/, as the README says. */
class RecognitionProgramsTest {

    /**
     * JUnit creates a new folder for each test, so programs never see each other's files.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A getter, so the path is built from the current test's folder.
     */
    private val data get() = File(folder.root, "SoundEventRecognition/data")
    private val images get() = File(data, "images")

    @Before
    fun makeFolders() {
        images.mkdirs()
        // The trainer writes model.nnet into this resources folder, which is created up front.
        File(folder.root, "SoundEventRecognition/src/main/resources").mkdirs()
    }

    private fun run(main: Class<*>) {
        val log = File(folder.root, "log.txt")
        // The child JVM uses this JVM's java binary and class path, so the programs' classes and
        // libraries are the ones under test.
        val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
            "-cp", System.getProperty("java.class.path"), main.name)
            .directory(folder.root).redirectErrorStream(true).redirectOutput(log).start()
        val exitCode = process.waitFor()
        // A nonzero exit fails with the last 20 log lines as the message.
        assertEquals(log.readLines().takeLast(20).joinToString("\n"), 0, exitCode)
    }

    /** javax.sound reads a file by its content, so a WAV named .mp3 stands for the recording. */
    private fun write(path: String, samples: ShortArray, text: String? = null) {
        val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(samples) }.array()
        // Mono, signed, little-endian 16-bit at RATE, which matches the bytes built on the line
        // above.
        val audio = AudioInputStream(ByteArrayInputStream(bytes), AudioFormat(RATE.toFloat(), 16, 1, true, false), samples.size.toLong())
        AudioSystem.write(audio, AudioFileFormat.Type.WAVE, File(data, path).apply { parentFile.mkdirs() })
        // A label file is named after the recording without its extension and placed under
        // labels/.
        if (text != null) File(data, "labels/" + File(path).nameWithoutExtension + ".txt").apply { parentFile.mkdirs() }.writeText(text)
    }

    @Test
    fun modelTrainerTrainsAndSavesAModel() {
        // A label line holds start, end and type separated by tabs; T marks the tap at 0.4 s.
        write("records/a.mp3", sound(1.2, taps = listOf(0.4)), "0.4\t0.4\tT\n")
        write("noise/ambient_noise.mp3", sound(0.5))
        run(ModelTrainer::class.java)

        // The first line is a header; each row holds numbers separated by semicolons.
        val rows = File(data, "detected/train.txt").readLines().drop(1).map { row -> row.split(";").map { it.toFloat() } }
        // 152 columns are 150 network inputs followed by 2 outputs, as take(150) and drop(150)
        // below rely on.
        assertTrue(rows.size > 300 && rows.all { it.size == 152 })
        val nn = SoundRecognitionNeuralNetwork.load(File(folder.root, "SoundEventRecognition/src/main/resources/model.nnet").inputStream())
        // the first row of each label (TAP and NOISE), as the trained model now tells them
        for (row in rows.distinctBy { it.drop(150) }) {
            val expected = Conversions.eventTypeFromNnOutput(row.drop(150).map { it.toDouble() }.toDoubleArray())
            assertEquals(expected, Conversions.eventTypeFromNnOutput(nn.calc(row.take(150).toFloatArray())))
        }
    }

    @Test
    fun modelTrainerMixesABeepSoonAfterATapIntoTheTapPastItsStart() {
        write("records/a.mp3", sound(1.2, taps = listOf(0.4), beeps = listOf(0.6)), "0.4\t0.4\tT\n0.6\t0.6\tB\n")
        write("noise/ambient_noise.mp3", sound(0.5))
        run(ModelTrainer::class.java)

        val rows = File(data, "detected/train.txt").readLines().drop(1).map { row -> row.split(";").map { it.toFloat() } }
        // the three tap rows after the beep's first row have the beep mixed in 30 ms or more after
        // the tap's start, so their first two time frames keep the tap's amplitudes
        val ratio = { row: List<Float> -> row[9] / row[19] }
        // Column 150 set to 1 marks a tap row, so this takes the tap alone, before the beep.
        val tap = ratio(rows.first { it[150] == 1f })
        // Column 151 set to 1 marks a beep row; the three rows after the first of them are
        // checked.
        val mixed = rows.drop(rows.indexOfFirst { it[151] == 1f } + 1).take(3)
        assertEquals(listOf(1f, 1f, 1f), mixed.map { it[150] })
        assertTrue("$tap ${mixed.map(ratio)}", mixed.all { abs(ratio(it) - tap) < 1e-4 })
    }

    @Test
    fun taggedImageGeneratorWritesAnImageNamedByLabelForEachPoint() {
        write("records/a.mp3", sound(1.2, taps = listOf(0.4), beeps = listOf(0.8)), "0.4\t0.4\tT\n0.8\t0.8\tB\n")
        run(TaggedImageGenerator::class.java)
        val names = images.list()!!.filter { !it.endsWith("NOISE.png") }.sorted()
        // The first 10 characters hold the file name and the time to two decimals, in label order.
        assertEquals(listOf("a.mp3_0.40", "a.mp3_0.80"), names.map { it.take(10) })
        assertEquals(listOf("TAP.png", "BEEP.png"), names.map { it.substringAfterLast('_') })
    }

    @Test
    fun spectrogramImageWriterWritesItsTestFrames() {
        run(POISpectrogramImageWriter::class.java)
        // The file name carries the frame's time; the frame is 15 pixels wide and 10 high.
        val image = ImageIO.read(File(images, "poi-1.000.png"))
        assertEquals(listOf(15, 10), listOf(image.width, image.height))
        assertEquals(17, images.list()!!.size)
    }
}
