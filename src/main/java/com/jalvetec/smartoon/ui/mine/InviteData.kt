/*
 * Holds one invite entry's drawable resource id and label string resource id.
 */
package com.jalvetec.smartoon.ui.mine

class InviteData(val sourceId: Int, val content: Int)
