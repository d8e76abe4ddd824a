/*
 * User record where every argument has a default, so UserEntity() builds an empty one; only phone,
 * nickname, headImgUrl and sex can change later.
 */
package com.jalvetec.business.data

data class UserEntity(
    val id:Long = 0L,
    val acc:String? = null,
    val state:Int = 0,
    val regType:Int = 0,
    val mailValidate: Int = 0,
    var phone: String? = null,
    val type: Int = 0,
    val regSource: Int = 0,
    val yourType: Int = 0,
    var nickname: String? = null,
    var headImgUrl: String? = null,
    var sex: Int = 0,
    val levelType: Int = 0,
    val appStartDay: Int = 0,
    val appEndDay: Int = 0,
    val appNonWatermark: Int = 0,
    val continuous: Int = 0
) {
    /**
     * True only when continuous is exactly 1; for example, 0 or 2 gives false.
     */
    fun isContinuous() = continuous == 1
}
