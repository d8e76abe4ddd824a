/*
 * One history entry, holding a RevokeType tag and data of any type D.
 */
package com.jalvetec.smartoon.ui.creative.revoke

class RevokeInfo<D>(val type: RevokeType, val data: D)
