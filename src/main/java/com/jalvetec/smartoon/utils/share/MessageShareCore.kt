/*
 * Shares by starting the SMS app with a SENDTO intent on a bare smsto: URI, so no recipient is set
 * and the text is prefilled through sms_body; success follows the launch.
 */
package com.jalvetec.smartoon.utils.share

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.getReal
import com.jalvetec.framework.utils.getS
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.utils.ShareData
import com.jalvetec.smartoon.utils.ShareVideoData

class MessageShareCore : ShareCore() {
    override fun shareUrl(activity: Activity, data: ShareData) {
        share(data.title.getReal()+data.shareUrl,activity)
    }

    override fun shareVideo(activity: Activity, data: ShareVideoData) {
        // Video text is the title's getReal result, given the office_net string, then a colon
        // constant and the URL.
        share(data.title.getReal(getS(R.string.office_net))+FkConstants.COLON+data.shareUrl,activity)
    }

    private fun share(content:String,activity: Activity){
        val uri = Uri.parse("smsto:")
        val it = Intent(Intent.ACTION_SENDTO, uri)
        it.putExtra("sms_body", content.getReal())
        activity.startActivity(it)
        success(media)
    }
}
