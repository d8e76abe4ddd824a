/*
 * Describes one purchasable level by id, price strings, month count and Google product id.
 */
package com.jalvetec.laihuabase.pay.entity

data class VIPLevelEntity( val id:String
                     ,val price:String
                     ,val month:Int//月数
                     ,val originalPrice:String
                     ,val levelName:String
                     ,  var isSelected:Boolean = false
                     ,val continuous:Int //是否自动续费
                     , var googleId:String //付费项目id

){
    /**
     * Only exactly 1 counts as auto-renewing; 0 or any other value gives false.
     */
    fun isContinuous() :Boolean{
        return continuous == 1
    }
}
