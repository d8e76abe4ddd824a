/*
 * Contract for decoders that write an input file out as frame images in a folder and report init,
 * start and finish through IDecodeListener.
 */
package com.jalvetec.framework.decode

import java.io.File

/**
 * GIF转JPG帧图
 * 图片转JPG帧图
 * 支持MP4，?格式转JPG帧图
 */
abstract class BaseDecode {

    public interface IDecodeListener {
        fun onDecodeInit(res: Boolean)

        fun onDecodeStart()

        fun onDecodeFinish(decodeRes: Boolean)
    }

    public abstract fun setup()

    public abstract fun cleanup()

    public abstract fun setFramesSize(width: Int, height: Int)

    //解码输入文件输出解码后图片保存目录
    public abstract fun decode(inFp: File, outFp: String)

    public abstract fun setListener(listener: IDecodeListener)

    //是否解码完成,比如JNI中是否运行完成
    public abstract fun finish(): Boolean

    //解码后输出文件存放目录
    public abstract val tempFolder: String

    //是否解码成功完成
    abstract val decodeRes: Boolean
}
