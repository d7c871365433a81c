/*
 * Describes one watermark: an anchor point, an optional bitmap, and text with its colour and size.
 * The init block applies gravity and offset once by rewriting point.x in place, so the caller's
 * Point object changes too. For RIGHT and CENTER the incoming x serves as the width to align in.
 * With x 1000, text 80 wide and offset 7, RIGHT gives 927 and CENTER gives 467.
 */
package com.otaliastudios.cameraview.entity

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect

class WarterMarkBean
constructor(val tag:String="BOOM",var point: Point = Point(0,32),val bitmap: Bitmap?=null,var text:String="",
                          var color:Int = Color.WHITE,var textsize:Float = 32f,
                          val gravity:MarkGravity= MarkGravity.DEFAULT,val offset:Int = 0) {

    val paint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.DEV_KERN_TEXT_FLAG).apply {
            textSize = textsize
            color = this@WarterMarkBean.color
            isFakeBoldText = false
            setShadowLayer(3.0f, 1.0f, 1.0f, Color.DKGRAY)
        }
    }

    // The text is measured on first use, which for RIGHT and CENTER happens during init. Later
    // edits to text never change it.
    val textRect by lazy {
        Rect().apply {
            paint.getTextBounds(text, 0, text.length, this)
        }
    }

    init {
        point.x = when (gravity) {
            MarkGravity.DEFAULT -> point.x + offset
            MarkGravity.LEFT -> 0 + offset
            MarkGravity.RIGHT -> point.x - textRect.width() + offset
            MarkGravity.CENTER -> (point.x - textRect.width()) / 2 + offset
        }
    }
}
