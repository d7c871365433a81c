/*
 * Tests MarkView under Robolectric against the process-wide watermark map. The first test checks
 * the size of the buffer the view draws into, and that the watermarks land in it. The second
 * checks that the view follows changes to the map only while its owner is RESUMED. Every MarkView
 * here comes from layOut, with refresh_rate 20 and refresh_scale 0.5. The map is shared by every
 * test in the process, so tearDown clears it and moves the owner back to CREATED.
 */
package com.otaliastudios.cameraview

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.otaliastudios.cameraview.entity.WarterMarkBean
import com.otaliastudios.cameraview.livedata.MarkMapLiveData
import com.otaliastudios.cameraview.size.Size
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MarkViewTest {
    private val owner = object : LifecycleOwner {
        override val lifecycle = LifecycleRegistry(this)
    }
    /**
     * This is the singleton's own map, so entries put here reach every MarkView.
     */
    private val marks = MarkMapLiveData.get().value
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun tearDown() {
        owner.lifecycle.currentState = Lifecycle.State.CREATED
        marks.clear()
    }

    @Test
    fun drawsEachWatermarkIntoABufferOfTheScaledSize() {
        var reported: Size? = null
        val view = layOut { it.onSizeChangedCallback = { size -> reported = size } }
        // The reported size is the measured size times 0.5, truncated: a 481x800 view would report
        // 240x400.
        assertEquals(Size((view.measuredWidth * 0.5f).toInt(), (view.measuredHeight * 0.5f).toInt()), reported)
        marks["logo"] = WarterMarkBean(point = Point(30, 100), bitmap = square(Color.BLUE))
        marks["text"] = WarterMarkBean(point = Point(0, 40), text = "MMMM\nMMMM", color = Color.RED, textsize = 20f)
        // The buffer has the reported size, and watermarks use its pixel coordinates: the 8x8 logo
        // at (30,100) covers (34,104).
        val mark = view.updateMark(1)!!
        assertEquals(reported, Size(mark.width, mark.height))
        assertEquals(Color.BLUE, mark.getPixel(34, 104))
        // A size-20 text starting at baseline 40 puts its second line at 60, so each baseline
        // needs some red in the 14 rows above it at x=8.
        for (baseline in listOf(40, 60)) {
            assertTrue((baseline - 14 until baseline).any { y -> Color.red(mark.getPixel(8, y)) > 128 })
        }
        // A MarkView that was never laid out gives no buffer.
        assertNull(MarkView(activity).updateMark(0))
    }

    @Test
    fun followsTheWatermarksOnlyWhileResumed() {
        val view = layOut()
        view.setLifecycleOwner(owner)
        owner.lifecycle.currentState = Lifecycle.State.RESUMED
        marks["logo"] = WarterMarkBean(point = Point(0, 0), bitmap = square(Color.BLUE))
        // await keeps running main-thread tasks until the shown bitmap's pixel turns blue.
        await { shown(view) == Color.BLUE }
        marks["logo"] = WarterMarkBean(point = Point(0, 0), bitmap = square(Color.GREEN))
        await { shown(view) == Color.GREEN }
        // Leaving RESUMED must freeze the view: after the red change, the sleep and the idle, it
        // still shows green.
        owner.lifecycle.currentState = Lifecycle.State.STARTED
        marks["logo"] = WarterMarkBean(point = Point(0, 0), bitmap = square(Color.RED))
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Color.GREEN, shown(view))
    }

    /** A MarkView from a layout's attributes, shown by an activity and laid out. */
    private fun layOut(beforeLayout: (MarkView) -> Unit = {}): MarkView {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.refresh_rate, "20")
            .addAttribute(R.attr.refresh_scale, "0.5")
            .build()
        val view = MarkView(activity, attrs)
        // The hook runs before the view is attached, so a size callback is in place for the first
        // layout.
        beforeLayout(view)
        activity.setContentView(view)
        shadowOf(Looper.getMainLooper()).idle()
        // A second layout pass is forced and run before the view is returned.
        view.requestLayout()
        shadowOf(Looper.getMainLooper()).idle()
        return view
    }

    private fun square(color: Int) = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /**
     * (4,4) lies inside an 8x8 square drawn at the origin; the result is null while the drawable
     * is not a BitmapDrawable.
     */
    private fun shown(view: MarkView) = (view.drawable as? BitmapDrawable)?.bitmap?.getPixel(4, 4)
}
