/*
 * Shares to Twitter by building a tweet composer intent and starting it for a result with request
 * code 0xfa. The outcome is handled when onActivityResult is forwarded to this object.
 */
package com.jalvetec.smartoon.utils.share

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.jalvetec.framework.utils.getReal
import com.jalvetec.laihuabase.utils.realUrl
import com.jalvetec.smartoon.utils.ShareData
import com.jalvetec.smartoon.utils.ShareImgData
import com.jalvetec.smartoon.utils.ShareVideoData
import com.orhanobut.logger.Logger
import com.twitter.sdk.android.tweetcomposer.TweetComposer
import java.net.URL

class TwitterShareCore : ShareCore() {
    override fun shareUrl(activity: Activity, data: ShareData) {
        // Tweet text is the description's getReal result with the title's getReal result as its
        // argument; URL throws MalformedURLException if the share URL cannot be parsed.
        val builder =
            TweetComposer.Builder(activity).text(data.description.getReal(data.title.getReal())).url(URL(data.shareUrl))
        activity.startActivityForResult(builder.createIntent(), 0xfa)
    }

    override fun shareImg(activity: Activity, data: ShareImgData) {
        super.shareImg(activity, data)
        val builder =
            TweetComposer.Builder(activity).text(data.description.getReal(data.title.getReal())).image(Uri.parse(data.shareUrl.realUrl()))
        activity.startActivityForResult(builder.createIntent(), 0xfa)
    }

    override fun shareVideo(activity: Activity, data: ShareVideoData) {
        // Video shares attach the cover, after realUrl, as the image and add the share URL as the
        // link.
        val builder =
            TweetComposer.Builder(activity).text(data.description.getReal(data.title.getReal())).image(Uri.parse(data.cover.realUrl()))
                .url(URL(data.shareUrl))
        activity.startActivityForResult(builder.createIntent(), 0xfa)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.t(TAG).d("request  :$requestCode result " + resultCode)
        // Only the result code decides the outcome, and the request code is just logged. Any code
        // besides OK or CANCELED reports an error with a generic throwable.
        when (resultCode) {
            Activity.RESULT_OK -> success(media)
            Activity.RESULT_CANCELED -> cancel(media)
            else -> error(media,Throwable("platform share failed"))
        }
    }
}
