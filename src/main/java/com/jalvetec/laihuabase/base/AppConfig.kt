package com.jalvetec.laihuabase.base

/**
 * Base for screen configs; subclasses add their own switches. The RxBus flag is read once in
 * onCreate and again in onDestroy.
 */
open class AppConfig{
    /**
     * 是否注册 RxBus 事件
     */
    var isApplyRxBus = false

    // The other spellings as members too, so screens reach them without importing the extensions below.
    @set:JvmName("applyRxBusSet")
    var applyRxBus: Boolean
        get() = isApplyRxBus
        set(value) { isApplyRxBus = value }

    @JvmName("applyRxBus")
    fun setApplyRxBus(value: Boolean) { isApplyRxBus = value }
}

/*
 * Screens set these flags as `applyRxBus = true`, `setApplyRxBus(true)` or `isApplyRxBus = true`;
 * the forms below all write the one flag that the base classes read.
 */
var AppConfig.applyRxBus: Boolean
    get() = isApplyRxBus
    set(value) { isApplyRxBus = value }

@JvmName("applyRxBus")
fun AppConfig.setApplyRxBus(value: Boolean) { isApplyRxBus = value }

var BaseActivity.ActivityConfig.statusBarTransparent: Boolean
    get() = isStatusBarTransparent
    set(value) { isStatusBarTransparent = value }

@JvmName("statusBarTransparent")
fun BaseActivity.ActivityConfig.setStatusBarTransparent(value: Boolean) { isStatusBarTransparent = value }

var BaseActivity.ActivityConfig.portraitScreenOrientation: Boolean
    get() = isPortraitScreenOrientation
    set(value) { isPortraitScreenOrientation = value }

@JvmName("portraitScreenOrientation")
fun BaseActivity.ActivityConfig.setPortraitScreenOrientation(value: Boolean) { isPortraitScreenOrientation = value }

var BaseActivity.ActivityConfig.hideNavigation: Boolean
    get() = isHideNavigation
    set(value) { isHideNavigation = value }

@JvmName("hideNavigation")
fun BaseActivity.ActivityConfig.setHideNavigation(value: Boolean) { isHideNavigation = value }

var BaseActivity.ActivityConfig.useStatusBar: Boolean
    get() = isUseStatusBar
    set(value) { isUseStatusBar = value }

@JvmName("useStatusBar")
fun BaseActivity.ActivityConfig.setUseStatusBar(value: Boolean) { isUseStatusBar = value }

var BaseActivity.ActivityConfig.steep: Boolean
    get() = isSteep
    set(value) { isSteep = value }

@JvmName("steep")
fun BaseActivity.ActivityConfig.setSteep(value: Boolean) { isSteep = value }
