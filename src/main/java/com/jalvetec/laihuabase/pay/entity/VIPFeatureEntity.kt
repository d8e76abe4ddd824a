/*
 * Holds a level type plus eight further integer fields, all read-only.
 */
package com.jalvetec.laihuabase.pay.entity

/**
 * A plain class, not a data class, so two instances with equal fields still compare unequal.
 */
class VIPFeatureEntity(val levelType:Int
                           ,val payForMusic:Int
                           ,val payForFont:Int
                           ,val individuationShare:Int
                           ,val transferAnimation:Int
                           ,val nonWatermark:Int
                           ,val nonTrailer:Int
                           ,val payForMaterial:Int
                           ,val payForTemplate:Int)
