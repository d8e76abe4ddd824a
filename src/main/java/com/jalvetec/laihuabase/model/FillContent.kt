/*
 * Holds one fill item's source, placement, rotation, opacity, flip and playback timing; every
 * field has a default, so an instance can be created empty and set afterwards.
 */
package com.jalvetec.laihuabase.model

data class FillContent(
        var url: String = "",
        var resourceId: String? = null,
        var fileType: Int = 18,
        var offsetX: Float = 0f,
        var offsetY: Float = 0f,
        var width: Float = 0f,
        var height: Float = 0f,
        var rotation: Float = 0f,
        var opacity: Int = 0,
        var isFlip: Boolean = false,
        var startTime: Long = 0, //开始时间
        var duration: Long = 0, //播放时长
        var isLoop: Boolean = false, //是否循环
        var numberOfLoops: Int = 0 //循环次数
)
