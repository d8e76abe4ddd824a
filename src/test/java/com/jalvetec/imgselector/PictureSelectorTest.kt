/*
 * Runs a full multiple-choice pick through PictureSelector. FakeMediaStore, registered under
 * MediaStore's authority, serves three PNGs from an in-memory row list. The caller starts the
 * picker with request code 188, and the test taps grid cells and the confirm control, then reads
 * the result. The test checks that only two picks are kept, that they come back in tap order, and
 * that each is compressed to fit 100x100. Native graphics mode makes bitmaps really encode and
 * decode.
 */
package com.jalvetec.imgselector

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.imgselector.config.PictureMimeType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PictureSelectorTest {

    /** MediaStore's pictures: one row a picture, its columns by name. */
    class FakeMediaStore : ContentProvider() {
        override fun onCreate() = true
        /**
         * Builds a cursor with exactly the requested columns. Only URIs with an "images" segment
         * get rows, and each value is looked up by column name, so a column missing from a row
         * comes back null.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val cursor = MatrixCursor(projection)
            if (uri.pathSegments.contains("images")) rows.forEach { row -> cursor.addRow(projection!!.map { row[it] }) }
            return cursor
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * Kept in the companion because Robolectric creates the provider itself, and this is
             * how the test reaches it. Rows stay between tests until cleared.
             */
            val rows = mutableListOf<Map<String, Any?>>()
        }
    }

    private fun picture(dir: File, name: String, added: Long): File {
        val file = File(dir, name)
        // Writes a real 400x300 PNG so compression has a file to decode.
        file.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // DATE_ADDED decides where the picture sits in the grid. The size columns give its
        // original dimensions.
        FakeMediaStore.rows += mapOf(
            MediaStore.MediaColumns.DATA to file.absolutePath, MediaStore.MediaColumns.MIME_TYPE to "image/png",
            MediaStore.MediaColumns.WIDTH to 400, MediaStore.MediaColumns.HEIGHT to 300,
            MediaStore.MediaColumns.DATE_ADDED to added, MediaStore.Images.Media.BUCKET_DISPLAY_NAME to "Camera")
        return file
    }

    /**
     * Checks the deadline before each idle and throws as soon as 10 s have passed.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun chosenPicturesComeBackCompressedInTheOrderChosen() {
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        // Rows left by an earlier test would add cells, so they are cleared before the pictures
        // are created.
        FakeMediaStore.rows.clear()
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        val oldest = picture(caller.cacheDir, "oldest.png", 1)
        val middle = picture(caller.cacheDir, "middle.png", 2)
        picture(caller.cacheDir, "newest.png", 3)

        // At most two picks, each compressed to fit 100x100, with 188 as the request code checked
        // below.
        PictureSelector.create(caller).openGallery(PictureMimeType.ofImage()).multipleChoose(true).maxSelectNum(2)
            .compress(true).compressWH(100, 100).forResult(188)
        val started = shadowOf(caller).nextStartedActivityForResult
        assertEquals(188, started.requestCode)
        // Robolectric only records a started activity, so the picker is built by hand from the
        // recorded intent.
        val picker = Robolectric.buildActivity(PictureSelectorActivity::class.java, started.intent).setup().get()
        // The picker's layout is reached by position. The root's second child is the grid, and its
        // first child holds the confirm control at index 2.
        val root = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val grid = root.getChildAt(1) as RecyclerView
        // Media load asynchronously, so the test waits until all three rows are in the adapter.
        waitUntil { grid.adapter!!.itemCount == 3 }
        // Measures and lays out the grid at 480x800 before each click, so the cell views exist to
        // be clicked.
        val tap = { cell: Int ->
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            grid.layout(0, 0, 480, 800)
            grid.getChildAt(cell).performClick()
        }

        // newest first: oldest is the third cell; a third pick is over maxSelectNum
        tap(2)
        tap(1)
        tap(0)
        (root.getChildAt(0) as ViewGroup).getChildAt(2).performClick()
        // The picker finishes asynchronously after confirming, so the test waits for isFinishing.
        waitUntil { picker.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val result = PictureSelector.obtainMultipleResult(shadowOf(picker).resultIntent)
        // Results follow tap order, oldest then middle, not grid order.
        assertEquals(listOf(oldest.absolutePath, middle.absolutePath), result.map { it.path })
        for (media in result) {
            // With compression on, the path callers should use is the compressed file.
            assertEquals(media.compressPath, media.availablePath)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(media.compressPath, bounds)
            // 400x300 scaled to fit 100x100 keeps its 4:3 ratio, giving 100x75.
            assertTrue(bounds.outWidth == 100 && bounds.outHeight == 75)
        }
        // A null intent gives an empty list, not an error.
        assertTrue(PictureSelector.obtainMultipleResult(null).isEmpty())
    }
}
