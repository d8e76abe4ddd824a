package com.jalvetec.smartoon.ui.creative

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.jalvetec.androidsvg.SVGTest
import com.jalvetec.imgselector.PictureSelectorActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.widget.CreativeElementView
import com.jalvetec.laihuabase.creative.widget.controller.ElementControllerView
import com.jalvetec.laihuabase.model.GifSprite
import com.jalvetec.laihuabase.model.ImageSprite
import com.jalvetec.laihuabase.model.LottieSprite
import com.jalvetec.laihuabase.model.PhotoFrameSprite
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SvgSprite
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.fragment.CreativeFragment
import com.jalvetec.smartoon.ui.creative.material.MaterialLayout
import com.jalvetec.smartoon.ui.creative.photoframe.PhotoFrameEditActivity
import com.jalvetec.smartoon.ui.creative.text.AddTextFragment
import com.jalvetec.smartoon.ui.creative.util.AnimGestureManager
import com.jalvetec.smartoon.ui.main.MainActivity
import com.jalvetec.smartoon.ui.vip.VipTipsDialog
import com.jalvetec.stubserver.StubServer
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The scene canvas: adding each kind of element, editing it, replacing it, undo and redo, the element panel. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowGifMovie::class])
class CanvasJobsTest {
    private lateinit var server: StubServer
    private lateinit var editor: CreativeActivity
    private lateinit var canvas: CreativeFragment

    @Before
    fun start() {
        // Android's SAX parser is namespace-aware; the JDK's is made so for the SVG elements, as SVGTest does.
        System.setProperty("javax.xml.parsers.SAXParserFactory", SVGTest.NamespaceAwareSAXParserFactory::class.java.name)
        server = Jobs.server()
        Jobs.logIn()
        canvas = Editor.newProjectCanvas()
        editor = canvas.requireActivity() as CreativeActivity
    }

    @After
    fun stop() {
        Editor.closeAll()
        server.stop()
        System.clearProperty("javax.xml.parsers.SAXParserFactory")
    }

    private fun tab(index: Int): RecyclerView {
        canvas.requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(index)!!.select()
        Jobs.settle(700)
        return canvas.childFragmentManager.findFragmentByTag(index.toString())!!.requireView().findViewById(R.id.material_rv)
    }

    /** Taps the list's item and waits for its file to be fetched and the element added. */
    private fun add(tab: Int, position: Int) {
        Editor.tap(Editor.item(tab(tab), position))
        Jobs.settle(1000)
    }

    private val sprites get() = SceneEntitySetMgr.mScene.sprites
    private val drawn get() = canvas.requireView().findViewById<MaterialLayout>(R.id.creative_material_layout)
    private val controller get() = canvas.requireView().findViewById<ElementControllerView>(R.id.elementControllerView)

    private fun select(sprite: Sprite) {
        sprites.forEach { it.localData.isSelect = it == sprite }
        controller.setState(controller.STATE_EDIT)
        Jobs.settle(400)
    }

    private fun matrixOf(sprite: Sprite) = FloatArray(9).also { sprite.localData.matrix.getValues(it) }.toList()

    /** Where a finger on the controller touches this point of the sprite: where the canvas stands, plus the point as the canvas draws it. */
    private fun onScreen(sprite: Sprite, x: Float, y: Float): FloatArray {
        val canvasAt = IntArray(2).also { drawn.getLocationInWindow(it) }
        val controllerAt = IntArray(2).also { controller.getLocationInWindow(it) }
        return floatArrayOf(x, y).also { sprite.localData.matrix.mapPoints(it); it[0] += (canvasAt[0] - controllerAt[0]).toFloat(); it[1] += (canvasAt[1] - controllerAt[1]).toFloat() }
    }

    /** 30, 31, 33-37: each tab's first element joins the scene and its canvas; a VIP one does not for a user without VIP.
     *  43: cancelling the background undoes and redoes, so does setting it; undo of an insert removes the element. */
    @Test
    fun eachKindOfElementIsAddedAndAVipOneStaysBehindTheGate() {
        val undo = canvas.requireView().findViewById<View>(R.id.btn_revoke)
        val redo = canvas.requireView().findViewById<View>(R.id.btn_unrevoke)
        val earlier = SceneEntitySetMgr.mScene.background
        add(0, 1)
        assertEquals("m-bg-sky", SceneEntitySetMgr.mScene.background!!.resourceId)
        // The list's first item cancels the background.
        Editor.tap(Editor.item(tab(0), 0))
        assertEquals(null, SceneEntitySetMgr.mScene.background)
        undo.performClick()
        assertEquals("m-bg-sky", SceneEntitySetMgr.mScene.background!!.resourceId)
        redo.performClick()
        assertEquals(null, SceneEntitySetMgr.mScene.background)
        undo.performClick()
        undo.performClick()
        assertEquals(earlier, SceneEntitySetMgr.mScene.background)
        redo.performClick()
        assertEquals("m-bg-sky", SceneEntitySetMgr.mScene.background!!.resourceId)
        add(1, 0)
        add(3, 0)
        add(4, 0)
        add(5, 0)
        add(6, 0)
        add(7, 0)
        assertEquals(listOf("m-person-wave", "m-prop-star", "m-frame-square", "m-gif-dot", "m-shape-circle", "m-picture-grass"),
                sprites.map { it.resourceId })
        assertEquals(listOf(LottieSprite::class, ImageSprite::class, PhotoFrameSprite::class, GifSprite::class, SvgSprite::class, ImageSprite::class),
                sprites.map { it::class })
        assertEquals(sprites.size, drawn.childCount)

        // The VIP star: the offer opens, nothing is added.
        add(3, 1)
        assertTrue(Editor.dialogs(canvas.childFragmentManager).any { it is VipTipsDialog })
        assertEquals(6, sprites.size)

        undo.performClick()
        assertEquals("m-shape-circle", sprites.last().resourceId)
        assertEquals(5, sprites.size)
        assertEquals(5, drawn.childCount)
        redo.performClick()
        assertEquals("m-picture-grass", sprites.last().resourceId)
        assertEquals(6, drawn.childCount)
    }

    /** "+ Text", the typed text, "OK": the new text element. */
    private fun addText(typed: String): TextSprite {
        Editor.tap(Editor.item(tab(2), 0))
        val input = editor.supportFragmentManager.findFragmentByTag(AddTextFragment::class.java.name)!!
        input.requireView().findViewById<EditText>(R.id.add_text_et).setText(typed)
        input.requireView().findViewById<View>(R.id.add_text_sure).performClick()
        Jobs.settle(500)
        return sprites.single() as TextSprite
    }

    /** 32 (and 50's defaults): "+ Text" opens the input; the typed text joins the scene selected, in the default size and colour; the panel sets its alignment, size and colour, and each undoes (43). */
    @Test
    fun typedTextIsAddedAsATextElement() {
        val text = addText("Hello there")
        assertEquals("Hello there", text.text)
        assertEquals("#000000", text.font.color)
        assertTrue(text.localData.isSelect)
        assertEquals(1, drawn.childCount)

        // The panel's text pages: alignment, size, colour; each undoes, the alignment redoes.
        val panel = canvas.requireView().findViewById<View>(R.id.edit_controller_layout)
        val align = text.font.textAlign
        panel.findViewById<View>(R.id.text_align_right).performClick()
        assertEquals("right", text.font.textAlign)
        val size = text.font.fontSize
        panel.findViewById<View>(R.id.text_align_size_add).performClick()
        assertEquals(size + 1, text.font.fontSize)
        Editor.item(panel.findViewById(R.id.edit_color_recyclerView), 6).performClick()
        val colour = (sprites.single() as TextSprite).font.color
        assertNotEquals("#000000", colour)
        val undo = canvas.requireView().findViewById<View>(R.id.btn_revoke)
        undo.performClick()
        assertEquals("#000000", (sprites.single() as TextSprite).font.color)
        undo.performClick()
        assertEquals(size, text.font.fontSize)
        undo.performClick()
        assertEquals(align, text.font.textAlign)
        canvas.requireView().findViewById<View>(R.id.btn_unrevoke).performClick()
        assertEquals("right", text.font.textAlign)
        assertEquals(size, text.font.fontSize)
        // Only the text's own steps were recorded (showing its panel records none): two more undo it and its insert.
        undo.performClick()
        undo.performClick()
        assertEquals(emptyList<Sprite>(), sprites)
        assertFalse(undo.isEnabled)
    }

    /** 29 and 43 with the rule: a dragged element moves; undo restores it, redo moves it again, undo after redo restores the earlier state;
     *  flip, layer order and delete each undo. */
    @Test
    fun anElementIsMovedFlippedLayeredDeletedAndEachStepUndoes() {
        add(3, 0)
        add(6, 0)
        // Both lie at the same spot: a touch there takes the circle, the top one.
        val circle = sprites[1]
        select(circle)
        val before = matrixOf(circle)
        val at = onScreen(circle, circle.localData.viewbox.centerX(), circle.localData.viewbox.centerY())
        drag(controller, at[0], at[1], 40f, 30f)
        val moved = matrixOf(circle)
        assertNotEquals(before, moved)

        val undo = canvas.requireView().findViewById<View>(R.id.btn_revoke)
        val redo = canvas.requireView().findViewById<View>(R.id.btn_unrevoke)
        undo.performClick()
        assertEquals(before, matrixOf(sprites[1]))
        redo.performClick()
        assertEquals(moved, matrixOf(sprites[1]))
        undo.performClick()
        assertEquals(before, matrixOf(sprites[1]))

        select(sprites[0])
        canvas.requireView().findViewById<View>(R.id.btn_flip).performClick()
        assertTrue(sprites[0].outward.isFlipped)
        canvas.requireView().findViewById<View>(R.id.btn_set_top).performClick()
        assertEquals(listOf("m-shape-circle", "m-prop-star"), sprites.map { it.resourceId })
        canvas.editCallback.deleteClick()
        assertEquals(listOf("m-shape-circle"), sprites.map { it.resourceId })
        assertEquals(1, drawn.childCount)
        undo.performClick()
        assertEquals(listOf("m-shape-circle", "m-prop-star"), sprites.map { it.resourceId })
        undo.performClick()
        assertEquals(listOf("m-prop-star", "m-shape-circle"), sprites.map { it.resourceId })
        undo.performClick()
        assertFalse(sprites[0].outward.isFlipped)
        assertEquals(2, drawn.childCount)
    }

    /** 29 and 43: the corner handle of a selected element scales and turns it, and that undoes; dragged onto the bin that shows
     *  while dragging it is deleted, and undo brings it back where the drag began. */
    @Test
    fun anElementIsScaledAndTurnedByItsCornerAndDeletedByDraggingItOntoTheBin() {
        add(3, 0)
        val star = sprites[0]
        select(star)
        val before = matrixOf(star)
        val corner = onScreen(star, star.localData.viewbox.right, star.localData.viewbox.bottom)
        drag(controller, corner[0], corner[1], 40f, 10f)
        assertNotEquals(0f, star.localData.rotate)
        assertTrue(star.localData.scaleX > 1f)
        val undo = canvas.requireView().findViewById<View>(R.id.btn_revoke)
        undo.performClick()
        assertEquals(before, matrixOf(sprites[0]))

        select(sprites[0])
        val bin = canvas.requireView().findViewById<View>(R.id.ic_delete)
        val binAt = IntArray(2).also { bin.getLocationInWindow(it) }
        val controllerAt = IntArray(2).also { controller.getLocationInWindow(it) }
        val from = onScreen(sprites[0], sprites[0].localData.viewbox.centerX(), sprites[0].localData.viewbox.centerY())
        // The bin slides in as the drag starts: where it stands then, less the slide it is still hidden by.
        val to = floatArrayOf(binAt[0] - controllerAt[0] - bin.translationX + bin.width / 2f, binAt[1] - controllerAt[1] - bin.translationY + bin.height / 2f)
        drag(controller, from[0], from[1], to[0] - from[0], to[1] - from[1])
        assertEquals(emptyList<Sprite>(), sprites)
        assertEquals(0, drawn.childCount)
        undo.performClick()
        assertEquals(listOf("m-prop-star"), sprites.map { it.resourceId })
        assertEquals(before, matrixOf(sprites[0]))
        assertEquals(1, drawn.childCount)
    }

    /** Rules of the handles: a corner drawn outward along the diagonal stays under the finger; a turned text's side drawn
     *  outward along the text stays under the finger and leaves the other side where it stood. */
    @Test
    fun aHandleDrawnOutwardKeepsToTheFingerAndTheOtherSideStays() {
        val text = addText("Hello there")
        select(text)
        val textBox = text.localData.viewbox
        // The text spans the canvas: moved left, its corner and right side are on it; its corner turns it.
        val middle = onScreen(text, textBox.centerX(), textBox.centerY())
        drag(controller, middle[0], middle[1], -40f, 0f)
        val textCorner = onScreen(text, textBox.right, textBox.bottom)
        drag(controller, textCorner[0], textCorner[1], -100f, 100f)
        assertNotEquals(0f, text.localData.rotate)
        val left = onScreen(text, 0f, textBox.height() / 2)
        val right = onScreen(text, textBox.width(), textBox.height() / 2)
        val length = Math.hypot((right[0] - left[0]).toDouble(), (right[1] - left[1]).toDouble()).toFloat()
        val along = floatArrayOf(60f * (right[0] - left[0]) / length, 60f * (right[1] - left[1]) / length)
        drag(controller, right[0], right[1], along[0], along[1])
        val leftAfter = onScreen(text, 0f, textBox.height() / 2)
        assertEquals(left[0], leftAfter[0], 1.5f)
        assertEquals(left[1], leftAfter[1], 1.5f)
        val rightAfter = onScreen(text, textBox.width(), textBox.height() / 2)
        assertEquals(right[0] + along[0], rightAfter[0], 1.5f)
        assertEquals(right[1] + along[1], rightAfter[1], 1.5f)

        add(3, 0)
        val star = sprites.last()
        select(star)
        val box = star.localData.viewbox
        val corner = onScreen(star, box.right, box.bottom)
        val leftTop = onScreen(star, box.left, box.top)
        val dx = (corner[0] - leftTop[0]) / 4
        val dy = (corner[1] - leftTop[1]) / 4
        drag(controller, corner[0], corner[1], dx, dy)
        val moved = onScreen(star, box.right, box.bottom)
        assertEquals(corner[0] + dx, moved[0], 1.5f)
        assertEquals(corner[1] + dy, moved[1], 1.5f)
    }

    /** 42 and 43: "replace" on a selected element puts the next tapped material in its place; undo puts the original back, redo the new one. */
    @Test
    fun quickReplacePutsTheTappedMaterialInTheSelectedOnesPlace() {
        add(3, 0)
        select(sprites[0])
        canvas.requireView().findViewById<View>(R.id.btn_replace).performClick()
        Jobs.settle(500)
        add(7, 0)
        assertEquals(listOf("m-picture-grass"), sprites.map { it.resourceId })
        assertEquals(1, drawn.childCount)
        canvas.requireView().findViewById<View>(R.id.btn_revoke).performClick()
        assertEquals(listOf("m-prop-star"), sprites.map { it.resourceId })
        assertEquals(1, drawn.childCount)
        canvas.requireView().findViewById<View>(R.id.btn_unrevoke).performClick()
        assertEquals(listOf("m-picture-grass"), sprites.map { it.resourceId })
    }

    /** 41: the element panel's enter and exit tabs set the selected element's animations. */
    @Test
    fun theElementPanelSetsEnterAndExitAnimations() {
        add(3, 0)
        select(sprites[0])
        val panel = canvas.requireView().findViewById<View>(R.id.edit_controller_layout)
        val tabs = panel.findViewById<TabLayout>(R.id.tabLayout)
        fun choose(tabText: String, item: String) {
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == tabText }.select()
            Jobs.settle(400)
            val list = lists(panel).first { it.id == R.id.recyclerView && it.isShown }
            Editor.item(list, 0)
            (0 until list.childCount).map { list.getChildAt(it) }.first { Jobs.withText(it, item) != null }.performClick()
            Jobs.settle(300)
        }
        choose(editor.getString(R.string.enter_effect), editor.getString(R.string.fade_in))
        assertEquals(ValueOf.ElementsAniType.fadeIn, sprites[0].enterEffect!!.type)
        choose(editor.getString(R.string.exit_effect), editor.getString(R.string.fade_out))
        assertEquals(ValueOf.ElementsAniType.fadeOut, sprites[0].exitEffect!!.type)
    }

    /** 41: the element's animation window (AnimGestureManager; no screen opens it yet): the tapped option becomes its enter animation. */
    @Test
    fun theAnimationWindowSetsTheTappedEnterAnimation() {
        add(3, 0)
        select(sprites[0])
        val animations = AnimGestureManager(canvas.requireView(), drawn.getChildAt(0) as CreativeElementView, sprites[0])
        animations.show()
        Jobs.settle(300)
        val list = shadowOf(editor.application).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.rv_material_ani_list)
        Editor.item(list, 0)
        (0 until list.childCount).map { list.getChildAt(it) }.first { Jobs.withText(it, "上移入") != null }.performClick()
        Jobs.settle(300)
        assertEquals(ValueOf.ElementsAniType.upIn, sprites[0].enterEffect?.type)
        while (!animations.goBack()) Jobs.settle(100)
    }

    /** 32: the font page lists the server's fonts; a first tap fetches one, a second sets it on the text; undo takes it off. */
    @Test
    fun aFontChosenOnTheFontPageIsSetOnTheText() {
        val text = addText("Hello there")
        val panel = canvas.requireView().findViewById<View>(R.id.edit_controller_layout)
        panel.findViewById<android.widget.RadioGroup>(R.id.edit_text_group).check(R.id.edit_text_font)
        Jobs.settle(800)
        val fonts = panel.findViewById<RecyclerView>(R.id.edit_font_recyclerView)
        assertEquals(2, fonts.adapter!!.itemCount)
        Editor.item(fonts, 1).performClick()
        Jobs.settle(1000)
        Editor.item(fonts, 1).performClick()
        assertEquals(true, text.font.fontFamilyUrl?.endsWith("DejaVuSansMono-Oblique.ttf"))
        assertEquals("m-font-mono", text.font.resourceId)
        canvas.requireView().findViewById<View>(R.id.btn_revoke).performClick()
        assertNotEquals(true, (sprites.single() as TextSprite).font.fontFamilyUrl?.endsWith("DejaVuSansMono-Oblique.ttf"))
    }

    /** 41: the stay-time bar sets when the element leaves; the enter tab's hand gesture puts the server's hand on its enter effect. */
    @Test
    fun theElementPanelSetsStayTimeAndAHandGesture() {
        add(3, 0)
        val star = sprites[0]
        select(star)
        val panel = canvas.requireView().findViewById<View>(R.id.edit_controller_layout)
        val tabs = panel.findViewById<TabLayout>(R.id.tabLayout)
        fun tab(text: String) = (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == text }.select().also { Jobs.settle(400) }

        tab(editor.getString(R.string.stay_duration))
        val bar = panel.findViewById<com.jalvetec.laihuabase.widget.RangeSeekBar>(R.id.rangeSeekBar)
        bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY))
        bar.layout(0, 0, 1000, 80)
        val end = bar.getRightSB().offset + 10 * bar.resources.displayMetrics.density
        drag(bar, end, 40f, -(end / 2), 0f)
        assertTrue(star.localData.endTime < SceneEntitySetMgr.mScene.duration)
        assertEquals(star.localData.endTime - star.startTime, star.stayEffect.duration, 0.001f)

        tab(editor.getString(R.string.enter_effect))
        val effects = lists(panel).first { it.id == R.id.recyclerView && it.isShown }
        Editor.item(effects, 0)
        (0 until effects.childCount).map { effects.getChildAt(it) }.first { Jobs.withText(it, editor.getString(R.string.fade_in)) != null }
                .also { it.performClick() }.findViewById<View>(R.id.btn_gesture).performClick()
        Jobs.settle(800)
        val hands = lists(canvas.requireView().findViewById(R.id.edit_gesture_layout)).single()
        assertEquals(3, hands.adapter!!.itemCount)
        Editor.item(hands, 2).performClick()
        Jobs.settle(1000)
        assertEquals("res/img/hand.png", star.enterEffect!!.hand!!.url)
    }

    /** The device's media store holds one picture (the device is a host here). */
    class MediaStoreWithAPhoto : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
                MatrixCursor(projection).apply { if ("images" in uri.toString()) addRow(arrayOf<Any>(photo.path, "image/png", 60, 40, 1L, "DCIM")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        companion object { val photo get() = File(RuntimeEnvironment.getApplication().cacheDir, "photo.png") }
    }

    /** 37: a double tap on a new frame opens the gallery; the picked photo goes to the frame editor, is turned on the dial,
     *  and "done" puts it in the frame at that angle. */
    @Test
    fun aPhotoPlacedAndTurnedInAFrameIsKeptInTheFrame() {
        MediaStoreWithAPhoto.photo.outputStream().use {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        Robolectric.setupContentProvider(MediaStoreWithAPhoto::class.java, "media")
        add(4, 0)
        val frame = sprites.single() as PhotoFrameSprite
        frame.localData.isSelect = false
        controller.setState(controller.STATE_IDLE)
        val at = floatArrayOf(frame.localData.viewbox.centerX(), frame.localData.viewbox.centerY())
        frame.localData.matrix.mapPoints(at)
        val t = SystemClock.uptimeMillis()
        for (d in longArrayOf(0, 80)) {
            controller.dispatchTouchEvent(MotionEvent.obtain(t, t + d, MotionEvent.ACTION_DOWN, at[0] + controller.paddingLeft, at[1] + controller.paddingTop, 0))
            controller.dispatchTouchEvent(MotionEvent.obtain(t, t + d + 10, MotionEvent.ACTION_UP, at[0] + controller.paddingLeft, at[1] + controller.paddingTop, 0))
        }
        Jobs.settle(400)
        val toPicker = shadowOf(editor).nextStartedActivityForResult
        assertEquals(PictureSelectorActivity::class.java.name, toPicker.intent.component!!.className)
        val picker = Robolectric.buildActivity(PictureSelectorActivity::class.java, toPicker.intent).setup().get()
        Jobs.settle(800)
        Editor.item(lists(picker.window.decorView).single(), 0).performClick()
        Jobs.settle(800)
        assertTrue(picker.isFinishing)
        shadowOf(editor).receiveResult(toPicker.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        Jobs.settle(500)

        val toEdit = shadowOf(editor).nextStartedActivity
        assertEquals(PhotoFrameEditActivity::class.java.name, toEdit.component!!.className)
        val edit = Robolectric.buildActivity(PhotoFrameEditActivity::class.java, toEdit).setup().visible().get()
        Jobs.settle(800)
        drag(edit.findViewById(R.id.rotateView), 500f, 20f, -120f, 0f)
        edit.findViewById<View>(R.id.btn_complete).performClick()
        assertTrue(edit.isFinishing)
        val fill = frame.localData.fillContent!!
        assertTrue(fill.url.isNotEmpty())
        assertNotEquals(0f, fill.rotation)
        assertEquals(fill, frame.fillContent)
    }

    /** 37: the frame editor opened while no element is selected stays open, with nothing to replace, and the app goes on. */
    @Test
    fun theFrameEditorOpenedWithNoElementSelectedStaysOpen() {
        val errors = mutableListOf<Throwable>()
        RxJavaPlugins.setErrorHandler { errors += it }
        try {
            val edit = Robolectric.buildActivity(PhotoFrameEditActivity::class.java, Intent(editor, PhotoFrameEditActivity::class.java)).setup().visible()
            Jobs.settle(800)
            assertEquals(emptyList<Throwable>(), errors)
            assertFalse(edit.get().isFinishing)
            assertEquals(View.GONE, edit.get().findViewById<View>(R.id.iv_replace).visibility)
            edit.pause().stop().destroy()
        } finally {
            RxJavaPlugins.setErrorHandler(null)
        }
    }

    /** Issue 24: the canvas is the project's resolution, vertical (t-v1) and horizontal (a new project), and a tap where an element
     *  is drawn selects it. */
    @Test
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    fun theCanvasIsTheProjectsResolutionAndATapSelectsWhatItDraws() {
        fun open(editor: CreativeActivity) {
            editor.goCreative()
            Jobs.settle(500)
            canvas = editor.supportFragmentManager.findFragmentByTag("creativeFragment") as CreativeFragment
            val resolution = SceneEntitySetMgr.mTemplateModel.resolution
            assertEquals(resolution.width, drawn.width.toFloat(), 1f)
            assertEquals(resolution.height, drawn.height.toFloat(), 1f)
        }
        fun tapSelects(sprite: Sprite) {
            sprites.forEach { it.localData.isSelect = false }
            val at = onScreen(sprite, sprite.localData.viewbox.centerX(), sprite.localData.viewbox.centerY())
            Editor.tap(controller, at[0], at[1])
            assertTrue(sprite.localData.isSelect)
        }
        Editor.closeAll()
        open(Editor.openTemplate("t-v1"))
        tapSelects(sprites.first { it is TextSprite })

        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        Jobs.settle(1500)
        home.get().findViewById<View>(R.id.navigation_create).performClick()
        Jobs.withText(shadowOf(home.get().application).latestPopupWindow.contentView, ValueOf.TemplateOptimized.horizontal)!!.performClick()
        Jobs.settle(800)
        Jobs.withText(shadowOf(home.get().application).latestPopupWindow.contentView, "Flat")!!.performClick()
        val horizontalEditor = Editor.open(shadowOf(home.get()).nextStartedActivity)
        home.pause().stop().destroy()
        open(horizontalEditor)
        assertEquals(16f / 9, drawn.width.toFloat() / drawn.height, 0.01f)
        add(3, 0)
        tapSelects(sprites[0])
    }

    private fun lists(view: View): List<RecyclerView> = when (view) {
        is RecyclerView -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun drag(view: View, x: Float, y: Float, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..4) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
        Jobs.settle(600)
    }
}
