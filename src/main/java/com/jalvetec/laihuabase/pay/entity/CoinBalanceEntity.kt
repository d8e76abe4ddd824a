/*
 * Holds a coin balance as a single integer field.
 */
package com.jalvetec.laihuabase.pay.entity

data class CoinBalanceEntity(val coin: Int)
