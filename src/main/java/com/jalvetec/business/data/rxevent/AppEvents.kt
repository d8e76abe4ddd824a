/*
 * Defines plain event objects that screens send to one another. Each carries only the data its
 * receivers read, and the data classes compare by value.
 */
package com.jalvetec.business.data.rxevent

import com.jalvetec.business.data.TemplateData

/** A banner asks the template tab to show the category with this id. */
data class BannerTemplate(val id: String?)

/** An own background picked (and cropped) for the request [requestCode]. */
data class BgUrlEvent(val url: String, val requestCode: Int, val resourceId: String?)

/** An own picture picked to be added as an element. */
data class ImgUrlEvent(val url: String)

/** A collected material clicked at [position]. */
data class CollectClick(val data: TemplateData, val position: Int)

/** A collected material un-collected by a double tap at [position]. */
data class CollectDouble(val data: TemplateData, val position: Int)

/** A material collected or un-collected; lists of [materialType] refresh its state. */
data class CollectStateEvent(val data: TemplateData, val materialType: Int)

/**
 * Has no fields, so receivers act on its type alone. It is not a data class, so two instances
 * never compare equal.
 */
class CollectListRefreshEvent

/**
 * Also has no fields; its type is the whole message.
 */
class MoreMaterialEvent

/** Whether the Mine tab's list can still scroll down. */
data class MineScrollFlags(val canScrollDown: Boolean)

/** Shows or hides the Mine tab's share button, with its text. */
data class MineShowShareBtn(val isShow: Boolean, val text: String)

/** Asks the video list to save the video with this id to the gallery. */
data class VideoDownload(val id: String)
