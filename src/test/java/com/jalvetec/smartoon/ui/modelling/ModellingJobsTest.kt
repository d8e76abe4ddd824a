/*
 * Runs the character builder end to end under Robolectric with native graphics, as a logged-in
 * user against a StubServer started for each test. The GIF folder is wiped before login, so no
 * character exists at the start. The tests drive the real screens: the gender choice,
 * ModellingActivity and its part tabs, the finish and export dialogs, the crop screen and the
 * editor's role tab. The helpers at the end pick parts by tapping list cells, render by tapping
 * export and polling for ModellingFinishDialog, and decode GIFs with ImageIO, so frame counts,
 * sizes and changed pixels can be compared with the asset images.
 */
package com.jalvetec.smartoon.ui.modelling

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.mine.MineInfoUpdateRunnable
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.render.gif.GifRender
import com.jalvetec.laihuabase.render.gif.data.Action
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.CreativeActivity
import com.jalvetec.smartoon.ui.creative.Editor
import com.jalvetec.smartoon.ui.creative.person.PersonElementFragment
import com.jalvetec.smartoon.ui.mine.MineTests
import com.jalvetec.smartoon.ui.modelling.data.ModellingModule
import com.jalvetec.smartoon.ui.modelling.data.ModellingPartData
import com.jalvetec.smartoon.ui.modelling.data.ModellingPartType
import com.jalvetec.smartoon.ui.modelling.data.SexType
import com.jalvetec.smartoon.utils.startModelling
import com.jalvetec.stubserver.StubServer
import com.yalantis.ucrop.UCropActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The character builder, as a logged-in user against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ModellingJobsTest {

    private lateinit var server: StubServer
    /**
     * A getter, so each use asks Robolectric for the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The order of the builder's tabs. choose uses an index in this list both to find the tab view
     * and to build the page fragment's tag.
     */
    private val tabs = listOf(ModellingPartType.HAIR, ModellingPartType.FACE, ModellingPartType.EYEBROW, ModellingPartType.EYE,
            ModellingPartType.NOSE, ModellingPartType.MOUTH, ModellingPartType.GLASSES, ModellingPartType.CLOTHES,
            ModellingPartType.TROUSERS, ModellingPartType.SHOES)

    @Before
    fun start() {
        server = Jobs.server()
        // Wiped before login, so the first start finds no saved character.
        File(StorageConstants.GIF).deleteRecursively()
        Jobs.logIn()
    }

    @After
    fun stop() {
        Editor.closeAll()
        server.stop()
    }

    /** Starting the builder, and rendering and saving the character's GIFs (with the later download of the saved character); rules: the GIFs have the frame count and size the render asks for, a second start skips the gender choice. */
    @Test
    fun firstStartChoosesGenderRendersAndSavesTheGifsAndSecondStartSkipsTheChoice() {
        // startModelling has no caller in the first commit: it is called here from a plain screen.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With no modelling.json, startModelling goes to ChoiceSexActivity.
        startModelling(caller, "mine")
        val toChoice = shadowOf(caller).nextStartedActivity
        assertEquals(ChoiceSexActivity::class.java.name, toChoice.component!!.className)
        val choice = Robolectric.buildActivity(ChoiceSexActivity::class.java, toChoice).setup().get()
        // Girl is tapped and then boy, so the later tap must win and the intent must carry MALE.
        choice.findViewById<View>(R.id.iv_girl).performClick()
        choice.findViewById<View>(R.id.iv_boy).performClick()
        choice.findViewById<View>(R.id.btn_next).performClick()
        val toModel = shadowOf(choice).nextStartedActivity
        assertEquals(SexType.MALE.value, toModel.getIntExtra("sex", 0))

        val model = Robolectric.buildActivity(ModellingActivity::class.java, toModel).setup().get()
        // A new character opens in edit mode.
        assertEquals(View.VISIBLE, model.findViewById<View>(R.id.group_edit).visibility)
        choose(model, SexType.MALE, ModellingPartType.CLOTHES, "1")
        render(model)

        // After render the screen switches to the expression group, and the finish dialog shows an
        // image.
        assertEquals(View.VISIBLE, model.findViewById<View>(R.id.group_expression).visibility)
        val finish = dialogs(model).single { it is ModellingFinishDialog }
        assertNotNull((finish.dialog!!.findViewById<android.widget.ImageView>(R.id.iv_content)).drawable)
        // The action with the clothes' action GIF has its frames; the others one frame; all at the parts' size.
        val clothesFrames = frames(app.assets.open("modelling/male/action2/clothes/1.gif").readBytes()).size
        // Expected frame counts: action0 has 1, action1 has 1, and action2 has as many as the
        // clothes asset GIF, which is 2.
        assertEquals(2, clothesFrames)
        for ((action, count) in listOf(0 to 1, 1 to 1, 2 to clothesFrames)) {
            val gif = File(StorageConstants.GIF, "action$action.gif")
            val frames = frames(gif.readBytes())
            assertEquals("action$action", count, frames.size)
            // Every frame must be 60 by 120 pixels, and each action must also leave a PNG beside
            // its GIF.
            assertTrue(frames.all { it.width == 60 && it.height == 120 })
            assertTrue(File(StorageConstants.GIF, "action$action.png").exists())
        }
        // The account's face data: the modelling JSON and the three GIFs, as uploaded.
        val face = Jobs.get(server, "user/face", AccountUtils.getCookieString()).asJsonObject
        val saved = com.google.gson.Gson().fromJson(download(face["url"].asString), ModellingModule::class.java)
        assertEquals(ModellingDataMgr.modellingData, saved)
        assertEquals("1", saved.parts.single { it.partName == "clothes" }.fileName)
        // gifUrl is a JSON object stored as a string, so it is parsed a second time. It must hold
        // three entries, one for each action.
        val gifs = com.google.gson.JsonParser.parseString(face["gifUrl"].asString).asJsonObject
        assertEquals(3, gifs.size())
        // The uploaded GIF under this key must match action2.gif byte for byte.
        assertArrayEquals(File(StorageConstants.GIF, "action2.gif").readBytes(), downloadBytes(gifs["加油"].asString))

        // A later login (on a fresh install) brings the saved character back, as LoginActivity runs MineInfoUpdateRunnable.
        val files = listOf("action0.gif", "action1.gif", "action2.gif", "modelling.json").associateWith { File(StorageConstants.GIF, it).readBytes() }
        File(StorageConstants.GIF).deleteRecursively()
        MineInfoUpdateRunnable().run()
        for ((name, bytes) in files) assertArrayEquals(name, bytes, File(StorageConstants.GIF, name).readBytes())
        assertTrue((0..2).all { File(StorageConstants.GIF, "action$it.png").exists() })

        // Second start: straight to the builder, showing the saved character's GIFs.
        startModelling(caller, "mine")
        // Now that modelling.json exists, the same call skips the choice and goes straight to the
        // builder.
        val again = shadowOf(caller).nextStartedActivity
        assertEquals(ModellingActivity::class.java.name, again.component!!.className)
        val reopened = Robolectric.buildActivity(ModellingActivity::class.java, again).setup().get()
        assertEquals(View.VISIBLE, reopened.findViewById<View>(R.id.group_expression).visibility)
        // The reopened builder has loaded the saved clothes, file 1.
        assertEquals("1", reopened.mModellingEditData["clothes"]!!.fileName)
    }

    /** A saved character one of whose action GIFs the server no longer has: the login's download still brings back the others. */
    @Test
    fun loginDownloadSkipsAMissingActionGif() {
        // Run directly with a null last argument, this renders the default male character, and the
        // next line finds its face data on the server.
        GifRenderRunnable(app, ModellingModule(SexType.MALE.value, defaults(SexType.MALE)), null).run()
        val face = Jobs.get(server, "user/face", AccountUtils.getCookieString()).asJsonObject
        val gifs = com.google.gson.JsonParser.parseString(face["gifUrl"].asString).asJsonObject
        // One action's entry is pointed at a path that has no file behind it.
        gifs.addProperty("打招呼", "res/upload/gone.gif")
        // Posting the changed gifUrl as the session replaces the account's face data.
        MineTests.post(server, "user/face", "url" to face["url"].asString, "gifUrl" to gifs.toString())
        File(StorageConstants.GIF).deleteRecursively()
        // The download must carry on past the failure. modelling.json and the other two GIFs with
        // their PNGs must be present, and action0.gif, the one whose entry was replaced, absent.
        MineInfoUpdateRunnable().run()
        assertTrue(File(StorageConstants.GIF, "modelling.json").exists())
        assertTrue(!File(StorageConstants.GIF, "action0.gif").exists())
        assertTrue((1..2).all { File(StorageConstants.GIF, "action$it.gif").exists() && File(StorageConstants.GIF, "action$it.png").exists() })
    }

    /** Each part picked in its tab (and glasses taken off again) is the part the character view draws. */
    @Test
    fun partsPickedInTheTabsAreDrawn() {
        val model = Robolectric.buildActivity(ModellingActivity::class.java,
                Intent(app, ModellingActivity::class.java).putExtra("sex", SexType.FEMALE.value)).setup().get()
        val view = model.findViewById<PersonModellingView>(R.id.modellingView)
        // A screenshot before any pick, as a baseline for the drawn output.
        val before = shot(model)
        for (part in tabs) choose(model, SexType.FEMALE, part, "1")
        // After picking file 1 in each tab, every tab's part maps to file name 1, and the view
        // draws the same map the activity edits.
        assertEquals(tabs.map { it.partName }.toSet(), model.mModellingEditData.filterValues { it.fileName == "1" }.keys)
        assertEquals(model.mModellingEditData, view.personModule)
        val withGlasses = shot(model)
        assertTrue(!before.sameAs(withGlasses))
        // An empty file name taps the none cell. It must remove the glasses key and change the
        // drawing again.
        choose(model, SexType.FEMALE, ModellingPartType.GLASSES, "")
        assertTrue("glasses" !in view.personModule!!)
        assertTrue(!shot(model).sameAs(withGlasses))
    }

    /** An action GIF saved to the gallery, and its picture cropped and made the profile picture. */
    @Test
    fun actionGifGoesToTheGalleryOrIsCroppedIntoTheProfilePicture() {
        // A character is rendered first, so the builder opens in expression mode with the GIFs in
        // place.
        GifRenderRunnable(app, ModellingModule(SexType.MALE.value, defaults(SexType.MALE)), null).run()
        val model = Robolectric.buildActivity(ModellingActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, model.findViewById<View>(R.id.group_expression).visibility)

        // Gallery copies are expected in external storage's DCIM folder. It is created here so
        // that listFiles does not return null.
        val dcim = File(android.os.Environment.getExternalStorageDirectory(), android.os.Environment.DIRECTORY_DCIM).also { it.mkdirs() }
        // Tapping iv0 opens the export dialog for action0. Save must leave exactly one GIF in
        // DCIM, identical to action0.gif.
        model.findViewById<View>(R.id.iv0).performClick()
        Jobs.settle(300)
        click(model, R.id.tv_export_save)
        Jobs.settle(800)
        val copy = dcim.listFiles()!!.single { it.name.endsWith(".gif") }
        assertArrayEquals(File(StorageConstants.GIF, "action0.gif").readBytes(), copy.readBytes())

        model.findViewById<View>(R.id.iv1).performClick()
        Jobs.settle(300)
        click(model, R.id.tv_export_use)
        // Use starts the crop screen for a result. That intent is taken and the crop screen is
        // built from it.
        val toCrop = shadowOf(model).nextStartedActivityForResult
        assertEquals(UCropActivity::class.java.name, toCrop.intent.component!!.className)
        val crop = Robolectric.buildActivity(UCropActivity::class.java, toCrop.intent).setup().get()
        Jobs.settle(500)
        // The crop screen's Done control is found by its text in its window.
        Jobs.withText(crop.window.decorView, "Done")!!.performClick()
        // The crop result goes back to the builder, as the system would deliver it.
        shadowOf(model).receiveResult(toCrop.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // The upload finishes later. Polling stops once the account's headImgUrl points under
        // res/upload/, or after 20 s.
        waitFor { AccountMgr.getAccountInfo()!!.headImgUrl?.startsWith("res/upload/") == true }
        val head = Jobs.get(server, "user/info", AccountUtils.getCookieString()).asJsonObject["headImgUrl"].asString
        assertTrue(head, head.startsWith("res/upload/"))
        assertEquals(head, AccountMgr.getAccountInfo()!!.headImgUrl)
        val avatar = ImageIO.read(downloadBytes(head).inputStream())
        // The profile picture that was downloaded must be square, as a crop result.
        assertEquals(avatar.width, avatar.height)
    }

    /** Once the character is built, the editor's role tab reloads and lists it first among the roles. */
    @Test
    fun builtCharacterBecomesARoleInTheEditor() {
        // A new blank scene, as the home screen's style choice makes it.
        SceneEntitySetMgr.createNewModel(1, false, com.jalvetec.laihuabase.constants.ValueOf.TemplateOptimized.horizontal)
        // The editor is opened on the new blank scene and then switched to its creative view.
        val editor = Editor.open(Intent(app, CreativeActivity::class.java))
        editor.goCreative()
        Jobs.settle(500)
        val tabLayout = editor.findViewById<TabLayout>(R.id.tabLayout)
        // The role tab is found by its label and not by its position.
        val role = (0 until tabLayout.tabCount).map { tabLayout.getTabAt(it)!! }
                .single { it.customView!!.findViewById<TextView>(R.id.tv_text).text == app.getString(R.string.role) }
        role.select()
        Jobs.settle(1000)
        // The fragment can be nested, so every fragment and its children are searched. Exactly one
        // PersonElementFragment must exist.
        val list = fragments(editor.supportFragmentManager).filterIsInstance<PersonElementFragment>().single()
                .requireView().findViewById<RecyclerView>(R.id.material_rv)
        @Suppress("UNCHECKED_CAST")
        fun shown() = (list.adapter as AcrobatAdapter<TemplateData>).data.toList()
        val before = shown()
        assertTrue(before.isNotEmpty())
        // Another tab is selected, so the role tab can be selected again after the character is
        // built.
        tabLayout.getTabAt(if (role.position == 0) 1 else 0)!!.select()

        val model = Robolectric.buildActivity(ModellingActivity::class.java,
                Intent(app, ModellingActivity::class.java).putExtra("sex", SexType.MALE.value)).setup().get()
        render(model)
        role.select()
        Jobs.settle(1000)
        val gifs = com.google.gson.JsonParser.parseString(Jobs.get(server, "user/face", AccountUtils.getCookieString())
                .asJsonObject["gifUrl"].asString).asJsonObject
        // The expected list is the account's GIF URLs in gifUrl's order, followed by the earlier
        // roles unchanged.
        assertEquals(gifs.entrySet().map { it.value.asString } + before.map { it.url }, shown().map { it.url })
        // A tap downloads the GIF and hands it to GifSpriteProduct, whose android.graphics.Movie decodes nothing here (a host).
    }

    /**
     * Depth-first: each fragment comes before the fragments of its child manager.
     */
    private fun fragments(fm: androidx.fragment.app.FragmentManager): List<androidx.fragment.app.Fragment> =
            fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /** Rule: the parts chosen are the parts drawn in the GIF frames (frame by frame for a part's action GIF). */
    @Test
    fun gifFramesDrawTheChosenParts() {
        // Uses GifRender directly for Action.ENCOURAGE: set up, render each frame index in turn,
        // release, then decode the file it wrote.
        fun render(parts: List<ModellingPartData>): List<BufferedImage> {
            val render = GifRender(app, ModellingModule(SexType.MALE.value, parts), Action.ENCOURAGE)
            render.setUp()
            for (i in 0 until render.frameCount) render.render(i)
            render.release()
            return frames(File(render.filePath).readBytes())
        }
        val plain = defaults(SexType.MALE)
        val glasses = plain + ModellingPartData(SexType.MALE.value, "glasses", "1", 7)
        // The default clothes, file 0, are swapped for clothes file 1 with the same last value,
        // 11.
        val clothes = plain.filter { it.partName != "clothes" } + ModellingPartData(SexType.MALE.value, "clothes", "1", 11)
        val glassesArea = opaque(ImageIO.read(app.assets.open("modelling/male/static/glasses/1.png")))
        val plainFrames = render(plain)
        val withGlasses = render(glasses)
        // Adding glasses may change only pixels inside the opaque area of the glasses still. The
        // test relies on the still and the frame sharing the same coordinates.
        val changed = changedPixels(plainFrames[0], withGlasses[0])
        assertTrue(changed.isNotEmpty())
        assertTrue(glassesArea.containsAll(changed))
        // Clothes with an action GIF: each frame draws that GIF (its first, whole frame and what later ones add) where the still clothes were.
        val clothesGif = frames(app.assets.open("modelling/male/action2/clothes/1.gif").readBytes())
        val stillClothes = opaque(ImageIO.read(app.assets.open("modelling/male/static/clothes/0.png")))
        val moving = render(clothes)
        // The render must have as many frames as the clothes action GIF.
        assertEquals(clothesGif.size, moving.size)
        for (i in moving.indices) {
            val swapped = changedPixels(plainFrames[0], moving[i])
            assertTrue(swapped.isNotEmpty())
            // Changed pixels must lie where the old clothes were, now uncovered, or inside the
            // opaque area of the GIF's first frame.
            assertTrue((stillClothes + opaque(clothesGif[0])).containsAll(swapped))
        }
    }

    /**
     * Ten parts, all on file name 0. The last value differs per part, e.g. hair 0 and clothes 11,
     * and there are no glasses.
     */
    private fun defaults(sex: SexType) = listOf("hair" to 0, "body" to 1, "face" to 2, "eyebrow" to 3, "eye" to 4, "nose" to 5,
            "mouth" to 6, "trousers" to 10, "clothes" to 11, "shoes" to 9).map { ModellingPartData(sex.value, it.first, "0", it.second) }

    /** Picks the part's tab, then the part with this file name ("" is the "none" cell of the glasses). */
    private fun choose(model: ModellingActivity, sex: SexType, part: ModellingPartType, fileName: String) {
        val index = tabs.indexOf(part)
        tabView(model.findViewById(R.id.indicator), index).performClick()
        Jobs.settle(200)
        // FragmentPagerAdapter tags each page android:switcher:<pager id>:<item id>. Here the item
        // id is the tab index plus sex.value times 100, so FACE, index 1, for a sex of value v is
        // 1 + 100v.
        val fragment = model.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:${index + sex.value * 100}")!!
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.material_rv)
        // The list is measured and laid out at 1080 by 1500 by hand, so its view holders exist for
        // the lookup below.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1500)
        val offset = if (part == ModellingPartType.GLASSES) 1 else 0
        // In the glasses list, cell 0 is the none cell, so file n sits at n + 1; in other tabs it
        // sits at n. Glasses "1" taps position 2, and face "1" taps position 1.
        tap(list.findViewHolderForAdapterPosition(if (fileName.isEmpty()) 0 else offset + fileName.toInt())!!.itemView)
    }

    /** The tab views of the indicator, in order (CommonNavigator's title container). */
    private fun tabView(indicator: View, index: Int): View {
        val found = ArrayList<View>()
        fun walk(v: View) {
            // The title views are collected depth-first in child order, and the walk does not
            // descend into a title view. An index past the last one found throws.
            if (v is net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.CommonPagerTitleView) found.add(v)
            else if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(indicator)
        return found[index]
    }

    private fun tap(view: View) {
        val t = SystemClock.uptimeMillis()
        // A down event and an up event 10 ms later, at (5, 5) in the view's own coordinates, are
        // delivered as a real touch.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5f, 5f, 0))
        // 400 ms is allowed for the pick to take effect.
        Jobs.settle(400)
    }

    /** The screen as the device draws it (the character view keeps what it drew as its preview). */
    private fun shot(activity: Activity): Bitmap {
        val root = activity.window.decorView
        // The decor view must already be laid out: a width or height of 0 makes createBitmap
        // throw.
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }

    /** Taps export and waits for the three actions to be rendered, uploaded and saved. */
    private fun render(model: ModellingActivity) {
        // Drawing the screen once gives the character view its preview before export is tapped.
        shot(model)
        model.findViewById<View>(R.id.iv_export).performClick()
        waitFor { dialogs(model).any { it is ModellingFinishDialog } }
    }

    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20000
        // Unlike MineTests.until, this never fails on timeout. After 20 s it just returns, and the
        // following assertion reports the problem.
        while (!done() && System.currentTimeMillis() < until) Jobs.settle(200)
    }

    private fun dialogs(activity: androidx.fragment.app.FragmentActivity) =
            activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().filter { it.isAdded }

    private fun click(activity: androidx.fragment.app.FragmentActivity, id: Int) =
            dialogs(activity).mapNotNull { it.dialog?.findViewById<View>(id) }.single().performClick()

    private fun downloadBytes(path: String) =
            OkHttpClient().newCall(Request.Builder().url(server.url() + path).build()).execute().body()!!.bytes()

    private fun download(path: String) = String(downloadBytes(path))

    private fun frames(gif: ByteArray): List<BufferedImage> {
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        reader.input = ImageIO.createImageInputStream(gif.inputStream())
        // getNumImages(true) reads the whole stream to count the frames. Each read returns a
        // frame's own image as stored, not drawn over the earlier frames.
        return (0 until reader.getNumImages(true)).map { reader.read(it) }
    }

    private fun opaque(image: BufferedImage): Set<Pair<Int, Int>> {
        // A pixel counts as opaque when the alpha byte of its ARGB value, the top 8 bits, is not
        // 0.
        return (0 until image.width).flatMap { x -> (0 until image.height).map { y -> x to y } }
                .filter { (x, y) -> image.getRGB(x, y) ushr 24 != 0 }.toSet()
    }

    /**
     * Pixels are compared over a's size, so b must be at least as large, otherwise getRGB throws.
     */
    private fun changedPixels(a: BufferedImage, b: BufferedImage): Set<Pair<Int, Int>> =
            (0 until a.width).flatMap { x -> (0 until a.height).map { y -> x to y } }
                    .filter { (x, y) -> a.getRGB(x, y) != b.getRGB(x, y) }.toSet()
}
