/*
 * Top-level state shared between the manager list fragments and the preview activity.
 */
package com.jalvetec.smartoon.ui.share.manager

import com.jalvetec.laihuabase.model.MediaMaterial

var sMgrPreviewLoadMoreFunction : ((() -> Unit) -> Unit)? = null
var sIsMgrChooseStatus = false
var sCurPreviewData : ArrayList<MediaMaterial>? = null
