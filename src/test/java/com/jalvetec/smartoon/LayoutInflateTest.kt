package com.jalvetec.smartoon

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Every layout of src/main/res inflates, with the app's theme, into the views it names. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class LayoutInflateTest(private val name: String) {

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun layouts(): List<Array<Any>> {
            var dir: File? = File("").absoluteFile
            while (dir != null && !File(dir, "src/main/res/layout").isDirectory) dir = dir.parentFile
            return File(dir, "src/main/res/layout").list()!!.filter { it.endsWith(".xml") }.sorted()
                    .map { arrayOf<Any>(it.removeSuffix(".xml")) }
        }
    }

    @Test
    fun inflates() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val id = R.layout::class.java.getField(name).getInt(null)
        assertNotNull(LayoutInflater.from(context).inflate(id, FrameLayout(context), false))
    }
}
