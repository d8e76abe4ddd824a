/*
 * Parses an SVG string with a half-opaque group holding a rect and an embedded PNG image, plus a
 * stroked path. It converts the shapes to SVGPath entries and checks their ids, bounds, paints and
 * opacity. Before each test a system property points JAXP at a namespace-aware JDK SAX factory,
 * and after it the property is cleared.
 */
package com.jalvetec.androidsvg

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import javax.xml.parsers.SAXParserFactory

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SVGTest {

    /** The JDK's SAX parser, namespace-aware by default as Android's own parser is. */
    class NamespaceAwareSAXParserFactory : SAXParserFactory() {
        /**
         * Naming the implementation class bypasses the system-property lookup. Otherwise
         * newInstance would find this factory again and recurse.
         */
        private val delegate = SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null).apply { isNamespaceAware = true }
        override fun newSAXParser() = delegate.newSAXParser()
        /**
         * Feature settings are passed through to the real factory.
         */
        override fun setFeature(name: String, value: Boolean) = delegate.setFeature(name, value)
        override fun getFeature(name: String) = delegate.getFeature(name)
    }

    private val property = "javax.xml.parsers.SAXParserFactory"

    @Before
    fun useNamespaceAwareParser() {
        // SAXParserFactory.newInstance() reads this property to choose the factory class.
        System.setProperty(property, NamespaceAwareSAXParserFactory::class.java.name)
    }

    @After
    fun restoreParser() {
        // Clearing it gives later tests the default parser lookup.
        System.clearProperty(property)
    }

    @Test
    fun shapesComeOutAsPathsWithTheirPaintsIdsAndOpacity() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // NO_WRAP keeps the base64 on one line, with no line breaks inside the attribute.
        val href = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
        val svg = SVG.getFromString("""<svg xmlns="http://www.w3.org/2000/svg" xmlns:xlink="http://www.w3.org/1999/xlink"
            width="100" height="50" viewBox="0 0 100 50">
            <g opacity="0.5"><rect id="lhImageFrame" x="10" y="10" width="30" height="20" fill="#ff0000"/>
            <image xlink:href="$href" x="0" y="0" width="3" height="2"/></g>
            <path id="line" d="M0 0 L100 50" stroke="#0000ff" stroke-width="2" fill="none"/></svg>""")
        val paths = ArrayList<SVGPath>()
        // Reporting 100x50, the same as the viewBox, makes the expected bounds equal the SVG
        // coordinates.
        svg.parserToPath(object : Canvas() {
            override fun getWidth() = 100
            override fun getHeight() = 50
        }, paths)

        // Only the rect and the path produce entries; the image does not.
        assertEquals(listOf("lhImageFrame", "line"), paths.map { it.id })
        val frame = RectF().also { paths[0].path.computeBounds(it, true) }
        // x 10 + width 30 gives right 40, and y 10 + height 20 gives bottom 30.
        assertEquals(RectF(10f, 10f, 40f, 30f), frame)
        assertEquals(Color.RED, paths[0].fillPaint.color)
        assertNull(paths[0].strokePaint)
        // The rect's opacity comes from its enclosing group.
        assertEquals(0.5f, paths[0].opacity, 0.01f)
        assertEquals(Color.BLUE, paths[1].strokePaint.color)
        assertNull(paths[1].fillPaint)

        val group = svg.rootElement.children[0] as SVG.Group
        // Child 1 of the group is the image, since the rect is child 0.
        val image = SVGAndroidRenderer.checkForImageDataURL((group.children[1] as SVG.Image).href)
        assertEquals(3 to 2, image.width to image.height)
    }
}
