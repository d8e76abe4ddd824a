package com.jalvetec.laihuabase.mvp

import android.os.Bundle

/**
 * @Describe 定义所有的View的接口
 */
interface IBaseView {
    fun init(savedInstanceState: Bundle?)
    /**
     * 用于创建Activity或者Fragment
     * 获取视图布局资源id
     */
    fun getResId(): Int
    /**
     * 显示进度条弹框
     * @param msg 进度条上显示的文本 为空时显示默认文本
     */
    fun showLoadingDialog(msg: String? = null, cancelCancel: Boolean = false)

    fun hideLoadingDialog()
}
