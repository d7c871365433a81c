package com.otaliastudios.cameraview

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.otaliastudios.cameraview.entity.WarterMarkBean
import com.otaliastudios.cameraview.livedata.DataRateLiveData
import com.otaliastudios.cameraview.livedata.MarkMapLiveData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.MjpegCamera
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MjpegViewTest {
    private val owner = object : LifecycleOwner {
        override val lifecycle = LifecycleRegistry(this)
    }

    @After
    fun tearDown() {
        owner.lifecycle.currentState = Lifecycle.State.DESTROYED
        MarkMapLiveData.get().value.clear()
    }

    @Test
    fun showsFramesWithWatermarksAndStats() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val logo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        MarkMapLiveData.get().value["logo"] = WarterMarkBean(point = Point(10, 10), bitmap = logo)
        MarkMapLiveData.get().value["text"] =
            WarterMarkBean(point = Point(0, 60), text = "MMMM\nMMMM", color = Color.RED, textsize = 20f)
        MjpegCamera(listOf(jpeg(160, 120, Color.BLACK))).use { camera ->
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            val view = MjpegView(activity)
            activity.setContentView(view)
            var bytes = 0L
            view.onStreamLiveCallBack = { bytes = it }
            view.init(camera.url, owner)
            shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(view.holder) }
            owner.lifecycle.currentState = Lifecycle.State.RESUMED
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            await { view.fps != null }
            shadowOf(Looper.getMainLooper()).idle()
            val frame = view.bmp!!
            assertEquals(160, frame.width)
            assertEquals(Color.BLUE, frame.getPixel(14, 14))
            assertTrue(Color.red(frame.getPixel(14, 14 + 50)) > 0)
            assertTrue(view.fps!!.matches(Regex("[1-9]\\d*fps")))
            assertTrue(DataRateLiveData.get().value!! > 0)
            assertTrue(bytes > 0)
        }
    }

    private fun jpeg(width: Int, height: Int, color: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
