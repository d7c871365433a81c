/*
 * Holds one watermark: its text or bitmap, where to draw it, and its text colour and size. It also
 * holds a lazily built Paint and the measured pixel width of the text. The secondary constructors
 * take a MarkGravity and rewrite an x coordinate from that width, to a 20 px left margin, centred,
 * or right-aligned against the x passed in. These constructors change the caller's Point objects
 * in place rather than copies.
 */
package com.cyranex.ld.ljplibrary.bean

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import com.otaliastudios.cameraview.entity.MarkGravity
import com.otaliastudios.cameraview.entity.MarkGravity.*

class WarterMarkBean(
    /**
     * 水印Tag
     */
    val tag: String = "BOOM",
    /**
     * 坐标点
     */
    var point: Point = Point(0, 32),
    /**
     * 水印图片
     */
    var bitmap: Bitmap? = null,
    /**
     * 水印文字
     */
    var text: String = "",
    /**
     * 文字颜色
     */
    var color: Int = Color.WHITE,
    /**
     * 文本大小
     */
    var textsize: Float = 32f
) {

    // Built on first access from text size and colour. Later changes to textsize or color do not
    // reach an already created Paint.
    val paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.DEV_KERN_TEXT_FLAG)
            .apply {
                textSize = this@WarterMarkBean.textsize
                color = this@WarterMarkBean.color
                isFakeBoldText = false
                setShadowLayer(3f, 1f, 1f, Color.DKGRAY)
            }
    }

    // Width in pixels of the bounds box of text as measured with paint. Like paint, it is computed
    // once and does not follow later edits to text.
    val textLength by lazy {
        Rect()
            .run {
                paint.getTextBounds(this@WarterMarkBean.text, 0, this@WarterMarkBean.text.length, this)
                width()
            }
    }

    var isOver: Boolean = true

    var overlyPoint: Point? = null

    /**
     * 按对齐方式调整横坐标
     */
    constructor(
        tag: String = "BOOM",
        point: Point,
        bitmap: Bitmap? = null,
        text: String = "",
        color: Int = Color.BLACK,
        textsize: Float = 32f,
        gravity: MarkGravity = DEFAULT
    ) : this(
        tag, point, bitmap, text, color, textsize
    ){
        // Example: with point.x 1080 as the frame width and text 200 px wide, CENTER gives
        // (1080-200)/2 = 440 and RIGHT gives 1080-200-20 = 860.
        when (gravity) {
            LEFT -> {
                this.point.x = 20
            }
            CENTER -> {
                this.point.x = (this.point.x - textLength) / 2
            }
            RIGHT -> {
                this.point.x = this.point.x - textLength - 20
            }
            else -> {
            }
        }
    }

    // Same alignment as above, then adds offset. With DEFAULT gravity only the offset is added to
    // the given x.
    constructor(
        tag: String = "BOOM",
        point: Point,
        bitmap: Bitmap? = null,
        text: String = "",
        color: Int = Color.BLACK,
        textsize: Float = 32f,
        gravity: MarkGravity = DEFAULT,
        offset: Int,
        isOver: Boolean = true
    ) : this(
        tag, point, bitmap, text, color, textsize
    ){
        // Only this constructor sets isOver; the others keep the default true.
        this.isOver = isOver
        when (gravity) {
            LEFT -> {
                this.point.x = 20 + offset
            }
            CENTER -> {
                this.point.x = (this.point.x - textLength) / 2 + offset
            }
            RIGHT -> {
                this.point.x = this.point.x - textLength - 20 + offset
            }
            else -> this.point.x += offset
        }
    }

    /**
     * 默认坐标需要根据边界减去文字长度
     */
    constructor(
        tag: String = "BOOM",
        point: Point,
        bitmap: Bitmap? = null,
        text: String = "",
        color: Int = Color.BLACK,
        textsize: Float = 32f,
        overlyPoint: Point? = null,
        gravity: MarkGravity = DEFAULT
    ) : this( tag, point, bitmap, text, color, textsize) {
        // Here the alignment moves overlyPoint and leaves point as given. A null overlyPoint skips
        // alignment and stays null.
        overlyPoint?.let {
            when (gravity) {
                LEFT -> {
                    it.x = 20
                }
                CENTER -> {
                    it.x = (it.x - textLength) / 2
                }
                RIGHT -> {
                    it.x = it.x - textLength - 20
                }
                else -> {
                }
            }
        }
        this.overlyPoint = overlyPoint
    }

    override fun toString(): String {
        return "WarterMarkBean(tag='$tag', point=$point, bitmap=$bitmap, text='$text', color=$color, textSize=$textsize, isOver=$isOver, overlyPoint=$overlyPoint)"
    }


}
