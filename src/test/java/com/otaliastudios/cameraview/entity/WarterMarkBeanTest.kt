/*
 * Tests how both watermark classes place x: the entity WarterMarkBean, and the variant imported as
 * MarginBean. Each uses x=1000 as the width to align in, with the text MMMM at size 20. textWidth
 * is measured with the same paint flags and size the beans use, so the expected values match the
 * beans' own measure.
 */
package com.otaliastudios.cameraview.entity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import com.otaliastudios.cameraview.entity.MarkGravity.CENTER
import com.otaliastudios.cameraview.entity.MarkGravity.DEFAULT
import com.otaliastudios.cameraview.entity.MarkGravity.LEFT
import com.otaliastudios.cameraview.entity.MarkGravity.RIGHT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.cyranex.ld.ljplibrary.bean.WarterMarkBean as MarginBean

@RunWith(RobolectricTestRunner::class)
class WarterMarkBeanTest {
    private val text = "MMMM"
    /**
     * Colour does not change text bounds, so only the flags and size have to match the beans'
     * paint.
     */
    private val textWidth = Rect().also {
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.DEV_KERN_TEXT_FLAG).apply { textSize = 20f }.getTextBounds(text, 0, text.length, it)
    }.width()

    @Test
    fun movesXByGravityThenOffset() {
        // If textWidth were 60, RIGHT would be 947 and CENTER (1000-60)/2+7 = 477; DEFAULT only
        // adds the offset.
        val expected = mapOf(DEFAULT to 1007, LEFT to 7, RIGHT to 1007 - textWidth, CENTER to (1000 - textWidth) / 2 + 7)
        for ((gravity, x) in expected) {
            val bean = WarterMarkBean(point = Point(1000, 50), text = text, textsize = 20f, gravity = gravity, offset = 7)
            assertEquals(gravity.name, Point(x, 50), bean.point)
        }
    }

    @Test
    fun placesWithMarginsOffsetOrOverlyPoint() {
        // MarginBean keeps a 20 px margin for LEFT and RIGHT and leaves x as given for DEFAULT.
        val aligned = mapOf(DEFAULT to 1000, LEFT to 20, RIGHT to 1000 - textWidth - 20, CENTER to (1000 - textWidth) / 2)
        for ((gravity, x) in aligned) {
            // The positional arguments select the constructor: a gravity in seventh place picks
            // the gravity one, an Int after it picks the offset one, and a Point in seventh place
            // picks the overlyPoint one.
            val placed = MarginBean("t", Point(1000, 50), null, text, Color.RED, 20f, gravity)
            assertEquals(gravity.name, x, placed.point.x)
            val shifted = MarginBean("t", Point(1000, 50), null, text, Color.RED, 20f, gravity, 7)
            assertEquals(gravity.name, x + 7, shifted.point.x)
            val overlaid = MarginBean("t", Point(1000, 50), null, text, Color.RED, 20f, Point(1000, 60), gravity)
            // The overlyPoint constructor leaves point as given and aligns only overlyPoint.
            assertEquals(gravity.name, 1000, overlaid.point.x)
            assertEquals(gravity.name, Point(x, 60), overlaid.overlyPoint)
        }
        // A null overlyPoint skips alignment and stays null.
        assertNull(MarginBean("t", Point(1000, 50), null, text, Color.RED, 20f, null, RIGHT).overlyPoint)
    }
}
