/*
 * Drives the editor's scene list under Robolectric against a stub server with a logged-in user.
 * Each test opens a template through Editor, taps the scene controls, waits with Jobs.settle and
 * checks the shared SceneEntitySetMgr model, the draft table and the saved JSON. That model is
 * global, so tests that simulate a fresh start first replace it with createNewModel; a later match
 * can then only come from what was restored or reopened. Preview screens are collected in previews
 * so stop can tear them down before the editors and the server go.
 */
package com.jalvetec.smartoon.ui.creative

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.dao.DaoManager
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.smartoon.Jobs
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.base.JalveTecApplication
import com.jalvetec.smartoon.ui.creative.fragment.ScenesAnimationFragment
import com.jalvetec.smartoon.ui.creative.fragment.ScenesFragment
import com.jalvetec.smartoon.ui.main.MainActivity
import com.jalvetec.smartoon.ui.mine.parseJsonTemplateModel
import com.jalvetec.smartoon.ui.vip.VipTipsDialog
import com.jalvetec.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** The editor's scene list: opening, scenes, transitions, preview, drafts. */
@RunWith(RobolectricTestRunner::class)
class ScenesJobsTest {
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = Jobs.server()
        Jobs.logIn()
        // The media player is a host here: every sound it is given is a 2 s clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
    }

    @After
    fun stop() {
        // runCatching lets every preview be torn down even if one of them throws, so closeAll and
        // server.stop still run.
        previews.forEach { runCatching { it.pause().stop().destroy() } }
        Editor.closeAll()
        server.stop()
    }

    /**
     * The cast fails the test if no fragment carries this tag.
     */
    private fun scenes(activity: CreativeActivity) = activity.supportFragmentManager.findFragmentByTag("scenesFragment") as ScenesFragment

    /** 26: a template opens in the editor; a change is saved by itself and offered back after a crash. */
    @Test
    fun templateOpensAndAChangeIsAutoSavedAndRestoredAfterACrash() {
        val editor = Editor.openTemplate("t-v1")
        assertEquals(listOf(listOf("x-v1-1", "m-prop-star"), listOf("m-person-wave")), Editor.spriteIds())
        assertTrue(Jobs.texts(editor.window.decorView).contains("Scene 1"))
        editor.findViewById<View>(R.id.iv_scenes_list_time_add).performClick()
        assertEquals(6f, SceneEntitySetMgr.mScene.duration)
        // Gives the automatic save time to run; crashDraft!! fails the test if no draft was kept.
        Jobs.settle(2500)
        val crashDraft = JalveTecApplication.getInstance().crashDraft!!
        assertEquals(SceneEntitySetMgr.mTemplateModel.id, crashDraft.id)

        // The app starts again with the draft left behind: MainActivity offers it back.
        SceneEntitySetMgr.createNewModel(1, false, ValueOf.TemplateOptimized.vertical)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Jobs.settle(1500)
        Editor.answer(main.supportFragmentManager, main.getString(R.string.draft_crash_restore_restore))
        Jobs.settle(1000)
        // Robolectric only records the started editor, so the restore is checked through the
        // recorded intent and the global model.
        assertEquals(CreativeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(crashDraft.id, SceneEntitySetMgr.mTemplateModel.id)
        assertEquals(listOf(listOf("x-v1-1", "m-prop-star"), listOf("m-person-wave")), Editor.spriteIds())
    }

    /** 27 and the rule: scenes added, copied, moved, timed and deleted; a deleted scene's sprites leave the saved JSON (46). */
    @Test
    fun scenesAreAddedCopiedMovedTimedAndDeletedAndTheDraftKeepsOnlyWhatIsLeft() {
        val editor = Editor.openTemplate("t-v1")
        val total = editor.findViewById<android.widget.TextView>(R.id.tv_scenes_total_time)
        // Copy puts a duplicate of the first scene right after it, giving three scenes with the
        // first two alike.
        editor.findViewById<View>(R.id.btn_scenes_copy).performClick()
        Jobs.settle(300)
        assertEquals(listOf(listOf("x-v1-1", "m-prop-star"), listOf("x-v1-1", "m-prop-star"), listOf("m-person-wave")), Editor.spriteIds())
        editor.findViewById<View>(R.id.btn_scenes_new).performClick()
        Jobs.settle(300)
        assertEquals(4, SceneEntitySetMgr.getScenesCount())
        editor.findViewById<View>(R.id.iv_scenes_list_time_less).performClick()
        assertEquals("Total: 24s", total.text.toString())
        // Moves the first scene to the last place, index 3 of the four.
        scenes(editor).onItemMove(0, 3)
        assertEquals(listOf("x-v1-1", "m-prop-star"), Editor.spriteIds()[3])

        // A second project from the same template: its person's scene is deleted, the last scene cannot go.
        val again = Editor.openTemplate("t-v1")
        // Ending a move at position 1 makes the second scene, the person's, the one the delete
        // acts on.
        scenes(again).onItemMoveEnd(1)
        Jobs.settle(300)
        again.findViewById<View>(R.id.btn_scenes_delete).performClick()
        // The delete is confirmed in a dialog, answered by its button text; two scenes become one.
        Editor.answer(again.supportFragmentManager, again.getString(R.string.delete))
        assertEquals(1, SceneEntitySetMgr.getScenesCount())
        // With one scene left, the delete is refused with a toast.
        again.findViewById<View>(R.id.btn_scenes_delete).performClick()
        Jobs.settle(300)
        assertEquals(again.getString(R.string.creative_scenes_keep_one_scene), ShadowToast.getTextOfLatestToast())

        again.findViewById<View>(R.id.btn_scenes_save).performClick()
        Jobs.settle(800)
        val left = Editor.spriteIds()[0]
        val json = FileTools.getStringFromFile(DaoManager.getInstance().session.draftEntityDao.load(SceneEntitySetMgr.mTemplateModel.id).templateJsonPath)!!
        // Worked through: with the person's scene deleted, left is x-v1-1 and m-prop-star, so gone
        // is m-person-wave, which the JSON must no longer mention.
        val gone = listOf("x-v1-1", "m-prop-star", "m-person-wave") - left.toSet()
        // Guards against an empty gone list, which would let the check below pass without testing
        // anything.
        assertTrue(gone.isNotEmpty())
        gone.forEach { assertFalse("$it in $json", json.contains(it)) }
        left.forEach { assertTrue(json.contains(it)) }
    }

    /** 28: a transition chosen for the next scene is kept, and stays with that scene as scenes are added and moved; a VIP one opens the VIP offer and is not set. */
    @Test
    fun aTransitionIsSetAndAVipOneStaysBehindTheGate() {
        val editor = Editor.openTemplate("t-v1")
        val fragment = scenes(editor)
        // Opens the transition list for the next scene with the right arrow and taps the item at
        // position.
        fun pick(position: Int) {
            editor.findViewById<View>(R.id.iv_scenes_list_view_right).performClick()
            Jobs.settle(300)
            val dialog = fragment.childFragmentManager.findFragmentByTag("ScenesAnimation") as ScenesAnimationFragment
            Editor.item(dialog.requireView().findViewById<RecyclerView>(R.id.rv_scenes_list_animation), position).performClick()
            Jobs.settle(300)
        }
        pick(1)
        // Item 1 is upIn; entry 1 of the set is the one later saved onto the second scene.
        assertEquals(ValueOf.TransformType.upIn, fragment.mEnterAniSet[1].type)
        // Item 11 is a VIP transition: the VIP dialog opens and the earlier choice stays.
        pick(11)
        assertTrue(Editor.dialogs(fragment.childFragmentManager).any { it is VipTipsDialog })
        assertEquals(ValueOf.TransformType.upIn, fragment.mEnterAniSet[1].type)
        // Saving applies the chosen transition to the scene.
        editor.findViewById<View>(R.id.btn_scenes_save).performClick()
        Jobs.settle(800)
        assertEquals(ValueOf.TransformType.upIn, SceneEntitySetMgr.mTemplateModel.scenes[1].enterEffect.type)
        // A new scene goes in before the person's, then the person's scene moves one place to the front: its transition goes with it.
        editor.findViewById<View>(R.id.btn_scenes_new).performClick()
        Jobs.settle(300)
        editor.findViewById<View>(R.id.btn_scenes_save).performClick()
        Jobs.settle(800)
        assertEquals(listOf("m-person-wave"), Editor.spriteIds()[2])
        assertEquals(ValueOf.TransformType.upIn, SceneEntitySetMgr.mTemplateModel.scenes[2].enterEffect.type)
        // Moving it back to index 1 must carry its upIn along after the next save.
        fragment.onItemMove(2, 1)
        editor.findViewById<View>(R.id.btn_scenes_save).performClick()
        Jobs.settle(800)
        assertEquals(ValueOf.TransformType.upIn, SceneEntitySetMgr.mTemplateModel.scenes[1].enterEffect.type)
    }

    /**
     * Controllers for every preview screen built, torn down in stop.
     */
    private val previews = ArrayList<ActivityController<PreviewActivity>>()

    /** The preview screen the editor started, playing. */
    private fun preview(editor: CreativeActivity): PreviewActivity =
            Robolectric.buildActivity(PreviewActivity::class.java, shadowOf(editor).nextStartedActivity).also { previews += it }
                    .setup().get().also { Jobs.settle(1000) }

    /** 44: the whole video (t-h1, all of its frame on a phone screen) previews from its start and seeks; its button pauses it (its time stands) and plays it on; a scene's canvas previews that scene alone. */
    @Test
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    fun theWholeVideoPreviewsPausesPlaysOnAndSeeksAndASceneAlonePreviews() {
        val editor = Editor.openTemplate("t-h1")
        editor.findViewById<View>(R.id.btn_scenes_previews).performClick()
        val whole = preview(editor)
        val widget = whole.findViewById<PreviewWidget>(R.id.preview)
        Editor.assertWholeFrame(widget, whole.window.decorView)
        assertEquals(10_000, widget.duration)
        assertTrue(widget.time > 0)
        // Seek bar progress counts milliseconds of the 10000 ms video: 4000 puts the widget at 4
        // s.
        whole.findViewById<android.widget.SeekBar>(R.id.seekBar).progress = 4_000
        assertEquals(4_000, widget.time)

        // Robolectric runs an animator to its end at the next idle: the taps come before it.
        val play = whole.findViewById<View>(R.id.iv_control_play)
        play.performClick()
        assertTrue(widget.isPlaying())
        // The pause comes before any settle, so the animator has not yet run to its end; the 300
        // ms wait then must not move the time.
        play.performClick()
        val paused = widget.time
        Jobs.settle(300)
        assertFalse(widget.isPlaying())
        assertEquals(paused, widget.time)
        play.performClick()
        Jobs.settle(300)
        // Playing on, the next idle runs the animator out, and the time reaches the full 10000 ms.
        assertEquals(10_000, widget.time)

        // The first scene made 6 s, its item opens its canvas, whose preview plays it alone.
        editor.findViewById<View>(R.id.iv_scenes_list_time_add).performClick()
        Editor.item(editor.findViewById(R.id.rl_scenes_list), 0).performClick()
        Jobs.settle(500)
        val canvas = editor.supportFragmentManager.findFragmentByTag("creativeFragment")!!
        canvas.requireView().findViewById<View>(R.id.iv_creative_previews).performClick()
        val scene = preview(editor).findViewById<PreviewWidget>(R.id.preview)
        // The scene preview lasts only the first scene's 6 s, not the whole video.
        assertEquals(6_000, scene.duration)
        assertTrue(scene.time > 0)
    }

    /** 46 and the rule: leaving with "save and quit" stores a draft that reopens with the same scenes and sprites. */
    @Test
    fun saveAndQuitKeepsADraftThatReopensTheSame() {
        val editor = Editor.openTemplate("t-v1")
        editor.findViewById<View>(R.id.btn_scenes_copy).performClick()
        Jobs.settle(300)
        val before = Editor.spriteIds()
        val id = SceneEntitySetMgr.mTemplateModel.id
        // Back asks what to do with the work; that choice sits in the scene list's child fragment
        // manager.
        editor.onBackPressed()
        Editor.answer(scenes(editor).childFragmentManager, editor.getString(R.string.save_and_quit))
        Jobs.settle(800)
        assertTrue(editor.isFinishing)

        // Reopen as the drafts list does: parse the draft's JSON, prepare it and open the editor.
        SceneEntitySetMgr.createNewModel(1, false, ValueOf.TemplateOptimized.vertical)
        // Proves the model was replaced, so the match below must come from the stored draft.
        assertNotEquals(before, Editor.spriteIds())
        val draft = DaoManager.getInstance().session.draftEntityDao.load(id)
        val model = parseJsonTemplateModel(FileTools.getStringFromFile(draft.templateJsonPath))!!
        // prepareTemplate runs before setTemplateData, the order the drafts list uses.
        model.prepareTemplate()
        SceneEntitySetMgr.setTemplateData(model, draft.styleId, draft.isFromTemplate)
        // Editor.open opens the editor on the model just set.
        val again = Editor.open()
        assertEquals(before, Editor.spriteIds())
        assertTrue(Jobs.texts(again.window.decorView).contains("Scene 1"))
    }
}
