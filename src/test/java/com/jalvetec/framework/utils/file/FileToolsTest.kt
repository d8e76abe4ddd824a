/*
 * Tests FileTools.saveToFile, which copies an InputStream to a path, reports (bytes so far, total)
 * through a callback, and returns whether it succeeded. The cases are a 20 KiB body saved into a
 * subfolder that does not exist yet, a stream that fails partway, and a folder given as the
 * target. All files go under one temporary directory per test instance.
 */
package com.jalvetec.framework.utils.file

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FileToolsTest {
    private val dir: File = Files.createTempDirectory("filetools").toFile()

    @Test
    fun savingReportsProgressUpToTheTotalAndWritesAllBytes() {
        // Byte values cycle through 0 to 250 (mod 251), so blocks written to the wrong offset
        // would not match.
        val body = ByteArray(20 * 1024) { (it % 251).toByte() }
        val path = File(dir, "sub/font.ttf").absolutePath
        val seen = ArrayList<Pair<Float, Float>>()

        assertTrue(FileTools.saveToFile(ByteArrayInputStream(body), path, body.size.toLong()) { cur, total -> seen += cur to total })

        assertArrayEquals(body, File(path).readBytes())
        assertEquals(body.size.toFloat(), seen.last().first)
        // Every callback reports the declared total. The current count never goes down and ends at
        // the full size, 20480.
        assertTrue(seen.all { it.second == body.size.toFloat() })
        assertEquals(seen.map { it.first }, seen.map { it.first }.sorted())
    }

    @Test
    fun aFailedReadLeavesNoPartFile() {
        val path = File(dir, "broken.mp4").absolutePath
        val failing = object : InputStream() {
            var n = 0
            // Gives 10000 bytes of value 1 and then throws, partway through the declared 20000.
            override fun read(): Int = if (n++ < 10000) 1 else throw IOException("connection lost")
        }

        assertFalse(FileTools.saveToFile(failing, path, 20000L) { _, _ -> })
        // After a failure no partial file may remain at the target path.
        assertFalse(File(path).exists())
    }

    @Test
    fun aFolderIsNoTarget() {
        assertFalse(FileTools.saveToFile(ByteArrayInputStream(byteArrayOf(1)), dir.absolutePath, 1L) { _, _ -> })
    }
}
