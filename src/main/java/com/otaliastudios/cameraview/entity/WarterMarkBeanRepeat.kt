/*
 * Describes one watermark: text or bitmap, colour, size, anchor point and a lazily built shadowed
 * paint. Construction rewrites the anchor's x once from gravity, text width and offset.
 */
package com.otaliastudios.cameraview.entity

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect

class WarterMarkBean(val tag: String = "BOOM", var point: Point = Point(0, 32), val bitmap: Bitmap? = null, var text: String = "", var color: Int = Color.WHITE, var textsize: Float = 32f, val gravity: MarkGravity = MarkGravity.DEFAULT, val offset: Int = 0) {
    val paint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.DEV_KERN_TEXT_FLAG).apply {
            this.textSize = textsize
            this.color = this@WarterMarkBean.color
            this.isFakeBoldText = false
            this.setShadowLayer(3f, 1f, 1f, Color.DKGRAY)
        }
    }
    init {
        // Measured only for CENTER or RIGHT; it relies on paint being declared above this block.
        val textLength by lazy {
            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)
            bounds.width()
        }
        // Move the anchor x according to the gravity, then apply the offset
        point?.let {
            // Incoming x acts as available width and the passed Point is changed in place; e.g.
            // x=200, width 50, CENTER, offset 10 gives 85.
            it.x = offset + when (gravity) {
                MarkGravity.LEFT -> 0
                MarkGravity.CENTER -> (it.x - textLength) / 2
                MarkGravity.RIGHT -> it.x - textLength
                else -> it.x
            }

        }
    }
}
