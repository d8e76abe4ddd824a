/*
 * A full-screen player for one VideoData passed in the Intent. In onPostCreate it resolves the
 * playback URL, gives it to the player, and fills in the author avatar, nickname, title and cover.
 * Sharing builds a ShareVideoData from the same video fields and sends it through shareHelper. The
 * poster variant returns a ShareTemplateData that also carries the current user's info and the
 * video direction.
 */
package com.jalvetec.smartoon.ui.common

import android.net.Uri
import android.os.Bundle

import com.jalvetec.business.data.VideoData
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.laihuabase.mvp.IBasePresenter
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.utils.SHARE_MEDIA
import com.jalvetec.smartoon.utils.ShareTemplateData
import com.jalvetec.smartoon.utils.ShareVideoData
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.activity_video_play.*

class VideoPlayActivity :AbsFullScreenVideoActivity<IBasePresenter>(){

    // The extra is read once, on first access. A missing extra or one of another type makes the
    // cast throw.
    private val videoData:VideoData by lazy {
        intent.getSerializableExtra("video_play_url") as VideoData
    }
    override fun setPosterShareData(value: ShareVideoData) {

    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        //域名映射
        var videoUrl = videoData.url
        // Paths starting with "/storage" are treated as local files and kept as they are, for
        // example "/storage/emulated/0/a.mp4". Every other URL goes through getRealUrl.
        if(!videoUrl.startsWith("/storage")){
            videoUrl = getRealUrl(videoUrl)
        }
        Logger.t(TAG).d(" videoUrl: $videoUrl")
        // If videoPlayer is null no URL is set, but initData still fills in the text and cover.
        videoPlayer?.setVideoUrl(Uri.parse(videoUrl))
        initData()
    }

    private fun initData(){
        videoData.run {
            val userInfo = videoData.mUserInfo
            // The avatar is shown only when user info exists; otherwise the avatar and nickname
            // keep their layout defaults.
            if(userInfo != null){
                img_video_play_icon.setVisible(true)
                userInfo.run {
                    loadImage(this@VideoPlayActivity,headImgUrl,img_video_play_icon,error = R.drawable.def_user_icon)
                    tv_video_play_nickname.text = nickname
                }
            }
            tv_video_title.text = title
            video_player.setCover(thumbnailUrl)
        }
    }

    // The base handling runs first, then a share payload is built with group and download options
    // always off. A null video id becomes an empty string.
    override fun shareItem(it: SHARE_MEDIA) {
        super.shareItem(it)
        val videoShareData = ShareVideoData()
        videoShareData.apply {
            page = getPageName()
            title =  videoData.title
            cover = videoData.thumbnailUrl
            videoId = videoData.id?:""
            isGroup = false
            showDownload = false
            description = videoData.description
        }
        shareHelper.doShare(videoShareData,it)
    }

    // ShareTemplateData is returned through the ShareVideoData type, adding the signed-in user
    // from AccountMgr and the video's direction to the common fields.
    override fun getPosterShareData(): ShareVideoData {
        val shareData = ShareTemplateData()
        shareData.apply {
            page = getPageName()
            title = videoData.title
            cover = videoData.thumbnailUrl
            videoId = videoData.id?:""
            userInfo = AccountMgr.getUserInfo()
            direction = videoData.direction
        }
        return shareData
    }

    override fun getResId(): Int = R.layout.activity_video_play
}
