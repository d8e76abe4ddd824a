/*
 * Edits the photo shown inside the current photo-frame sprite. On first layout it loads the
 * frame's SVG from the cache inside a Single and gives the SVG and its paths to photoImageView. It
 * then fills the frame either from an intent "filepath" extra or from the sprite's saved fill
 * content and rotation. The rotate view drives the image's rotation and the reset button. Tapping
 * the image toggles the replace icon, which opens the gallery under request code 189. Complete
 * lets the image view calculate before the activity finishes.
 */
package com.jalvetec.smartoon.ui.creative.photoframe

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import com.jalvetec.framework.utils.StatusBarUtil
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.imgselector.config.PictureMimeType
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.PhotoFrameSprite
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.svg.PathUtils
import com.jalvetec.laihuabase.svg.SvgPath
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.widget.RotateView
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.common.setVisibleOrInvisible
import com.jalvetec.smartoon.ui.common.toggleVisible
import com.jalvetec.smartoon.ui.creative.util.uploadHandleData
import com.orhanobut.logger.Logger
import io.reactivex.Single
import kotlinx.android.synthetic.main.activity_photo_frame_edit_layout.*
import java.io.IOException

class PhotoFrameEditActivity : BaseActivity<BasePresenter>() {
    override fun getResId(): Int {
        return R.layout.activity_photo_frame_edit_layout
    }

    override fun init(savedInstanceState: Bundle?) {
        StatusBarUtil.setTranslucent(this,0)
        // The SVG loading waits for the first global layout, and the listener removes itself, so
        // it runs only once.
        photoImageView.viewTreeObserver.addOnGlobalLayoutListener(object :ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                Single.create<List<SvgPath>> {
                    // A missing sprite raises an error that goes to the error callback. If the
                    // sprite is not a PhotoFrameSprite, the emitter never signals and nothing is
                    // shown.
                    val sprite = SceneEntitySetMgr.getCurrentSprite() ?: throw Error("脏数据")
                    if (sprite is PhotoFrameSprite) {
                        val svg = PathUtils.load(FileTools.getStringFromFile(CacheMgr.getFileLocalFilePath(sprite.url)))
                        photoImageView.setSvg(svg)
                        it.onSuccess(PathUtils.getPathsFormSvgRes(svg))
                    }
                }.schedule().subscribe({ paths ->
                    val sprite = SceneEntitySetMgr.getCurrentSprite()
                    if(sprite != null){
                        photoImageView.setPath(paths)
                        // An intent "filepath" extra takes priority over the sprite's saved fill
                        // content. The saved rotation is restored only on the fill-content branch.
                        if(intent.extras != null && intent.extras.containsKey("filepath")){
                            val filePath = intent.extras.getString("filepath")
                            photoImageView.setFilePath(filePath)
                        }else{
                            (sprite as PhotoFrameSprite).localData.fillContent?.let {
                                val filepath = CacheMgr.getFileLocalFilePath(it.url)
                                photoImageView.setFilePath(filepath,sprite)
                                rotateView.currentRotate = it.rotation
                                rotateView.post {
                                    rotateView.invalidate()
                                }
                            }
                        }
                        iv_replace.setVisible(true)
                    }
                    // The rotation is rounded first. For example, 0.4 rounds to 0 and hides reset,
                    // while 0.6 rounds to 1 and shows it.
                    btn_reset.setVisibleOrInvisible(Math.round(rotateView.currentRotate) != 0)
                    photoImageView.invalidate()
                }, { e ->
                    Log.e("PhotoFrameEdit", "load frame failed", e)
                })
                photoImageView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        rotateView.setOnRotatingListener(object :RotateView.OnRotatingListener{
            override fun onStopRotate() {

            }

            override fun onStartRotate() {

            }

            // dRotate is applied as an increment and rotate is stored as the absolute angle. Reset
            // is shown for any nonzero angle.
            override fun onRotating(rotate: Int, dRotate: Float) {
                photoImageView.setRotate(dRotate)
                photoImageView.setCurrentTotate(rotate)
                Logger.d("rotate = $rotate")
                btn_reset.setVisibleOrInvisible(rotate != 0)
            }
        })

        btn_reset.setOnClickListener {
            rotateView.reset()
            btn_reset.setVisibleOrInvisible(false)
        }

        btn_cancel.setOnClickListener {
            finish()
        }

        btn_complete.setOnClickListener {
            complete()
        }

        photoImageView.setOnSingleTapUp {
            iv_replace.toggleVisible()
        }
        // The replace icon is the only entry to the gallery picker.
        iv_replace.setOnClickListener {
            startPhotoSelect()
        }
    }

    /**
     * Picks one image from the gallery, compressed to at most 1024 KB, without cropping. The
     * request code 189 must match the check in onActivityResult.
     */
    private fun startPhotoSelect() {
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .compress(true)
                .compressGrade(1)
                .compressMaxKB(1024)
                .enableCrop(false)
                .forResult(189)
    }

    private fun complete() {
        // calculator runs before finish, while the image view still holds the current path and
        // rotation.
        photoImageView.calculator()
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On a successful pick, the new file is set after a post and the rotation is reset to 0.
        // The failure callback does nothing. The early return skips the close check below.
        if (Activity.RESULT_OK == resultCode && 189 == requestCode) {
            uploadHandleData(data,{
                photoImageView.post {
                    photoImageView.setFilePath(it)
                }
                rotateView.currentRotate = 0f
                rotateView.invalidate()
            }, {})
            return
        }
        // Any other result, such as a cancelled picker, closes the editor when the replace icon is
        // hidden.
        if(iv_replace.visibility != View.VISIBLE){
            finish()
        }
    }

    private fun getAssetsData(): String {
        try {
            // The buffer is sized from available() and filled with one read. On IOException an
            // empty string is returned.
            val inputStream = assets.open("test2.svg")
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            return String(buffer)
        } catch (e: IOException) {
            e.printStackTrace()
            Log.e("fuck", "error")
        }
        return ""
    }
}
