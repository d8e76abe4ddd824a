/*
 * Plays one guide video in a CustomVideoView and reports when it starts and completes to a single
 * listener. init reads the URI string from the "ResId" argument and binds it. It also turns
 * looping off, forwards the player callbacks to mListener, and leaves the video paused at the
 * beginning. GuideActivity then drives playback with start, stop and setAlpha. Each of these looks
 * the view up again and needs the fragment's view to exist.
 */
package com.jalvetec.smartoon.ui.guide

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import androidx.cardview.widget.CardView
import com.jalvetec.laihuabase.base.BaseFragment
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.widget.CustomVideoView
import com.jalvetec.smartoon.R
import com.orhanobut.logger.Logger

class GuideVideoFragment : BaseFragment<BasePresenter>() {
    override fun getResId() = R.layout.fragment_guide_video
    interface IGuideVideoListener {
        fun onStart()
        fun onComplete()
    }
    private var mVideoUri: Uri? = null
    /**
     * Null until GuideActivity sets it; start and completion events that arrive while it is null
     * are dropped.
     */
    private var mListener: IGuideVideoListener? = null
    private var res:String? = null
    override fun init(savedInstanceState: Bundle?) {
        res = arguments!!.getString("ResId")
        val rt = Uri.parse(res)
        mVideoUri = rt
        requireView().findViewById<CustomVideoView>(R.id.video_view_player).setCenterCrop()
        requireView().findViewById<CustomVideoView>(R.id.video_view_player).setDataSource(rt)
        requireView().findViewById<CustomVideoView>(R.id.video_view_player).setOnPreparedListener { player: MediaPlayer? ->
            player?.isLooping = false
        }
        requireView().findViewById<CustomVideoView>(R.id.video_view_player).setCustomListener(object: CustomVideoView.ICustomVideoListener{
            override fun onStated() {
                mListener?.onStart()
            }

            override fun onCompleted() {
                mListener?.onComplete()
            }
        })
        // Leaves the page paused at position 0 until it is selected.
        stop()
    }

    /**
     * GuideActivity uses 1 for the selected page and 0.7 for the others.
     */
    fun setAlpha(alpha:Float){
          requireView().findViewById<CardView>(R.id.video_vide_card)?.alpha = alpha
     }

    override fun onDestroyView() {
        Logger.t(javaClass.name).d("onDestroyView")
        super.onDestroyView()
        requireView().findViewById<CustomVideoView>(R.id.video_view_player)?.release()
    }

    /**
     * Rewinds to 0 before playing, so a page that is selected again always plays from the
     * beginning.
     */
    fun start(){
        requireView().findViewById<CustomVideoView>(R.id.video_view_player)?.setPlayWhenReady(true)
        requireView().findViewById<CustomVideoView>(R.id.video_view_player)?.seekTo(0)
        requireView().findViewById<CustomVideoView>(R.id.video_view_player)?.start()
    }
    fun stop(){
        requireView().findViewById<CustomVideoView>(R.id.video_view_player)?.seekTo(0)
        requireView().findViewById<CustomVideoView>(R.id.video_view_player)?.pause()
    }

    fun getMListener(): IGuideVideoListener? {
        return mListener
    }

    /**
     * Passing null clears the listener, so isSetListener returns false and GuideActivity attaches
     * a new one on the next page selection.
     */
    fun setMListener(mListener: IGuideVideoListener?) {
        this.mListener = mListener
    }

    fun setListener(listener: IGuideVideoListener){
        this.mListener = listener
    }
    fun isSetListener():Boolean{
        return this.mListener != null
    }
}
