package com.jalvetec.smartoon.ui.modelling

/**
 * Reports upload progress, together with a flag for when the upload has finished.
 */
interface IModellingProgress {
    /**
     * @param finish 上传结束
     * @param progress 当前进度
     * */
    fun process(finish:Boolean, progress:Int)
}
