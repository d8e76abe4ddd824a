/*
 * Tests SvgSprite.perpareProcess. It reads the sprite's SVG from the file cache and fills
 * localData with the parsed paths, their paints and lengths, and the viewport, with paths scaled
 * to the sprite's size. Each test writes the SVG to CacheMgr's path for its URL and then prepares
 * the sprite. A picture-only SVG is then drawn through DrawableFactory, and an unreadable file
 * must fail and be deleted. Before each test the SAX parser factory is switched to a
 * namespace-aware one, and it is restored afterwards.
 */
package com.jalvetec.laihuabase.creative

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.drawable.DrawableFactory
import com.jalvetec.laihuabase.creative.drawable.SvgImageDrawable
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.Outward
import com.jalvetec.laihuabase.model.SvgSprite
import com.jalvetec.laihuabase.model.TransformEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import javax.xml.parsers.SAXParserFactory

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SvgSpriteTest {

    /** The JDK's SAX parser made namespace-aware, as Android's is. */
    class NamespaceAwareParserFactory : SAXParserFactory() {
        /**
         * The implementation is named explicitly, so this lookup skips the system property that
         * points back at this class.
         */
        private val delegate = SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null)
            .apply { isNamespaceAware = true }
        override fun newSAXParser() = delegate.newSAXParser()
        override fun setFeature(name: String, value: Boolean) = delegate.setFeature(name, value)
        override fun getFeature(name: String) = delegate.getFeature(name)
    }

    @Before
    fun useNamespaceAwareParser() {
        // SAXParserFactory.newInstance() reads this property, so every parser built during the
        // test comes from the namespace-aware factory.
        System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceAwareParserFactory::class.java.name)
    }

    @After
    fun restoreParser() {
        // Cleared so that later tests get the default factory again.
        System.clearProperty("javax.xml.parsers.SAXParserFactory")
    }

    private fun sprite(url: String, svg: String): SvgSprite {
        // perpareProcess reads from the cache path for the URL, so the SVG is written there after
        // creating the parent folders.
        File(CacheMgr.getFileLocalFilePath(url)).apply {
            parentFile!!.mkdirs()
            writeText(svg)
        }
        // Outward gives a 200x100 sprite at the origin. The enter effect is write and the exit
        // effect is none.
        return SvgSprite(url, "", "r", 0, 1, false, "", Outward(0f, 0f, 200f, 100f, 0f, 100, false), 0f,
            TransformEffect(ValueOf.ElementsAniType.write, 1f), TransformEffect(ValueOf.ElementsAniType.none, 1f), null)
    }

    @Test
    fun pathsAreParsedMeasuredAndFittedToTheSprite() {
        val sprite = sprite("http://res.example/shapes.svg", """
            <svg xmlns="http://www.w3.org/2000/svg" width="100" height="50" viewBox="0 0 100 50">
              <line id="stroke" x1="0" y1="25" x2="100" y2="25" stroke="#000000" stroke-width="2"/>
              <rect id="box" x="10" y="10" width="20" height="20" fill="#ff0000"/>
            </svg>""".trimIndent())

        assertTrue(sprite.perpareProcess())

        val paths = sprite.localData.paths
        // Paths keep document order and their SVG ids.
        assertEquals(listOf("stroke", "box"), paths.map { it.id })
        val line = paths[0]
        // A stroked line with no fill gets only a stroke paint. Its expected length, 100, is in
        // SVG units, not the scaled 200.
        assertNotNull(line.strokePaint)
        assertNull(line.fillPaint)
        assertEquals(100f, line.length, 0.5f)
        val box = paths[1]
        assertNull(box.strokePaint)
        assertEquals(0xffff0000.toInt(), box.fillPaint.color)
        // A filled shape with no stroke has length 0.
        assertEquals(0f, box.length, 0f)
        // 100x50 units fitted into the 200x100 sprite: scale 2
        val bounds = RectF().also { box.path.computeBounds(it, true) }
        // The 20x20 rectangle at (10,10), doubled, becomes (20,20) to (60,60).
        assertEquals(RectF(20f, 20f, 60f, 60f), bounds)
        // The viewport stays in SVG units, taken from the viewBox.
        assertEquals(RectF(0f, 0f, 100f, 50f), sprite.localData.svgViewPort)
    }

    /** An SVG that is only a picture: the picture is its bitmap (as SvgSpriteProduct sets it), it has no paths, and its write animation draws. */
    @Test
    fun aPictureOnlySvgIsDrawnThroughItsWriteAnimation() {
        val sprite = sprite("http://res.example/picture.svg",
            """<svg xmlns="http://www.w3.org/2000/svg" width="100" height="50" viewBox="0 0 100 50"/>""")
        assertTrue(sprite.perpareProcess())
        assertTrue(sprite.localData.paths.isEmpty())
        // Having no paths leads DrawableFactory to pick SvgImageDrawable, which is drawn half way
        // through the Enter (write) animation. The test passes if drawing does not throw.
        sprite.localData.svgBitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        val drawable = DrawableFactory.create(sprite)
        assertTrue(drawable is SvgImageDrawable)
        drawable.progress = 0.5f
        drawable.draw(SpriteRenderer.RenderType.Enter, Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun aBrokenFileIsDroppedFromTheCache() {
        val url = "http://res.example/broken.svg"
        // An unclosed tag makes parsing fail.
        val sprite = sprite(url, "<svg")
        assertFalse(sprite.perpareProcess())
        // The cached file is deleted after the failure.
        assertFalse(File(CacheMgr.getFileLocalFilePath(url)).exists())
    }
}
