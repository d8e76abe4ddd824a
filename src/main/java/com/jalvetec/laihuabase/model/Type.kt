/*
 * Exposes the music element file type's materialType as Type.Music.type.
 */
package com.jalvetec.laihuabase.model

import com.jalvetec.laihuabase.constants.ValueOf

/**
 * 推荐标签的素材类型
 */
object Type {
    object Music {
        val type = ValueOf.ElementFileType.MUSIC.materialType
    }
}
