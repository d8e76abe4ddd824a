/*
 * Picks the video encoder for a render: checkEncoder runs with the output width and height.
 * MediaCodecEncode is returned only when it reports 0. Any other result logs an error and falls
 * back to FFmpegEncode, which also needs the Context.
 */
package com.jalvetec.laihuabase.render

import android.content.Context
import com.jalvetec.framework.utils.egltool.checkEncoder
import com.jalvetec.laihuabase.render.encode.BaseEncode
import com.jalvetec.laihuabase.render.encode.FFmpegEncode
import com.jalvetec.laihuabase.render.encode.MediaCodecEncode
import com.orhanobut.logger.Logger

class EncodeFactory {
    companion object {
        fun create(ctx: Context, renderModel: RenderModel, mListener: IRenderListener): BaseEncode {
            val result = checkEncoder(renderModel.width, renderModel.height)
            return if (result == 0) {
                MediaCodecEncode(renderModel, mListener)
            } else {
                Logger.e("MediaCodecEncode error!Use FFmpegEncode.")
                FFmpegEncode(ctx, renderModel, mListener)
            }
        }
    }
}
