/*
 * Shows each Bitmap this RxJava consumer receives in the given ImageView, replacing whatever image
 * it held.
 */
package com.jalvetec.smartoon.ui.creative

import android.graphics.Bitmap
import android.widget.ImageView
import io.reactivex.functions.Consumer

class BitmapImageConsumer(private val image: ImageView) : Consumer<Bitmap> {
    override fun accept(b: Bitmap) {
        image.setImageBitmap(b)
    }
}
