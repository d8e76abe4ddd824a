/*
 * Uses the item's own type field as its view type and ignores the position.
 */
package com.jalvetec.smartoon.ui.creative

object ThumbnailItemType : (PublishActivity.Item, Int) -> Int {
    override fun invoke(data: PublishActivity.Item, pos: Int) = data.type
}
