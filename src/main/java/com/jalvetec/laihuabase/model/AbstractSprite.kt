/*
 * Contract for sprites: a Boolean preparation step, a Boolean content-creation step, and setup.
 */
package com.jalvetec.laihuabase.model

interface AbstractSprite {
    // 用于准备处理
    fun perpareProcess(): Boolean
    // 用于制作内容
    fun createContent(): Boolean

    fun setup()
}
