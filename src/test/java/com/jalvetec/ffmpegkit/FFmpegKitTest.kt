/*
 * Tests FFmpegKit.mixAudio and FFmpegKit.execCommand on WAV files generated in a temporary folder.
 * Output lengths are measured with the ffprobe command, which must be on the PATH. wav writes a
 * 44-byte header followed by 16-bit samples. exec turns the callback listener into a blocking call
 * with a latch and returns the ordered event log. Both tests also check that a missing input file
 * is reported as a failure.
 */
package com.jalvetec.ffmpegkit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class FFmpegKitTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /** A mono 16-bit 8 kHz sine tone as a WAV file. */
    private fun wav(name: String, seconds: Double): String {
        // At 8000 samples per second and 2 bytes per sample, 1.0 s gives 8000 samples and a
        // 16044-byte buffer.
        val samples = (8000 * seconds).toInt()
        val data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The header fields, in order, are: RIFF size (36 plus the data bytes), fmt chunk size 16,
        // PCM format 1, one channel, 8000 Hz, byte rate 16000 (8000 × 2), block align 2, 16 bits,
        // then the data length. WAV requires little-endian order.
        data.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        // A 440 Hz sine at amplitude 8000, well inside the 16-bit range of ±32767.
        for (i in 0 until samples) data.putShort((8000 * sin(i * 2 * Math.PI * 440 / 8000)).toInt().toShort())
        val file = tmp.newFile(name)
        FileOutputStream(file).use { it.write(data.array()) }
        return file.path
    }

    private fun duration(path: String): Double {
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path)
            .start()
        // ffprobe prints only the container duration in seconds, such as "3.500000", which is
        // parsed as a double.
        return probe.inputStream.bufferedReader().readText().trim().toDouble()
    }

    @Test
    fun mixAudioPlacesEachInputBetweenItsStartAndEndTimes() {
        val second = wav("a.wav", 1.0)
        val twoSeconds = wav("b.wav", 2.0)
        val out = File(tmp.root, "mix.wav").path

        // the one-second sound repeats from 0.5 s to 3.5 s; the other is cut at 1 s
        val result = FFmpegKit.mixAudio(arrayOf(second, twoSeconds), tmp.root.path,
            intArrayOf(500, 0), intArrayOf(3500, 1000), floatArrayOf(1.5f, 0.5f), out)

        // 0 means success, and the output lasts until the latest end time, 3500 ms, within 20 ms.
        assertEquals(0, result)
        assertEquals(3.5, duration(out), 0.02)
        // A missing input must give a nonzero result code.
        assertNotEquals(0, FFmpegKit.mixAudio(arrayOf(File(tmp.root, "none.wav").path), tmp.root.path,
            intArrayOf(0), intArrayOf(1000), floatArrayOf(1f), File(tmp.root, "none-out.wav").path))
    }

    private fun exec(vararg command: String): List<String> {
        val events = mutableListOf<String>()
        // Either final callback releases the latch, so await returns as soon as the command ends,
        // with 30 s as the limit.
        val done = CountDownLatch(1)
        FFmpegKit.execCommand(arrayOf(*command), object : FFmpegKit.OnCommandExecListener {
            override fun onStart() { events += "start" }
            override fun onProgress(progress: Int) { events += "progress $progress" }
            override fun onSuccess() { events += "success"; done.countDown() }
            override fun onFailure() { events += "failure"; done.countDown() }
        })
        assertTrue(done.await(30, TimeUnit.SECONDS))
        return events
    }

    @Test
    fun execCommandRunsFfmpegAndReportsThroughTheListener() {
        val input = wav("in.wav", 2.0)
        val out = File(tmp.root, "cut.wav").path

        // -y overwrites without asking, and -t 1.5 keeps the first 1.5 s of the 2 s input.
        val events = exec("-y", "-i", input, "-t", "1.5", out)

        assertEquals("start", events.first())
        assertEquals("success", events.last())
        val progress = events.filter { it.startsWith("progress") }.map { it.substringAfter(' ').toInt() }
        // Progress values are parsed from the "progress N" events, and the last one must be 100.
        assertEquals(100, progress.last())
        assertEquals(1.5, duration(out), 0.01)

        val failed = exec("-y", "-i", File(tmp.root, "none.wav").path, out)
        // A failed run reports start and then failure, with no progress in between.
        assertEquals(listOf("start", "failure"), failed)
    }
}
