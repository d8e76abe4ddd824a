package com.jalvetec.laihuabase.base

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * 告诉Glide模块是有效应用的一部分
 */
@GlideModule
class JalveTecAppGlideModule : AppGlideModule()
