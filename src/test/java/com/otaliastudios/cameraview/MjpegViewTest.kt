/*
 * Tests MjpegView against a local MjpegCamera that serves a fixed list of JPEG frames. The tests
 * cover drawing frames with watermarks from the shared map, frame-rate and data-rate stats,
 * photos, and MP4 and AVI recording. They also cover pause and resume through the lifecycle owner,
 * display modes, and reconnecting to a new server on the same port. show() plays the host's part
 * in a fixed order: activity, init, fake surface callbacks, then RESUMED. tearDown destroys the
 * owner and clears the shared map so neither carries into the next test.
 */
package com.otaliastudios.cameraview

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.otaliastudios.cameraview.entity.WarterMarkBean
import com.otaliastudios.cameraview.livedata.DataRateLiveData
import com.otaliastudios.cameraview.livedata.MarkMapLiveData
import com.otaliastudios.cameraview.livedata.RecordingLiveData
import com.otaliastudios.cameraview.size.Size
import com.otaliastudios.cameraview.video.VideoRecordEngineTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import stubs.MjpegCamera
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MjpegViewTest {
    /**
     * Photos and recordings go into a folder that JUnit deletes after each test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val owner = object : LifecycleOwner {
        override val lifecycle = LifecycleRegistry(this)
    }

    @After
    fun tearDown() {
        owner.lifecycle.currentState = Lifecycle.State.DESTROYED
        MarkMapLiveData.get().value.clear()
    }

    @Test
    fun showsFramesWithWatermarksStatsAndPhotos() {
        val logo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        // The 8x8 logo at (10,10) covers (14,14), the pixel checked below.
        MarkMapLiveData.get().value["logo"] = WarterMarkBean(point = Point(10, 10), bitmap = logo)
        MarkMapLiveData.get().value["text"] =
            WarterMarkBean(point = Point(0, 60), text = "MMMM\nMMMM", color = Color.RED, textsize = 20f)
        MjpegCamera(listOf(jpeg(160, 120, Color.BLACK))).use { camera ->
            var bytes = 0L
            // The photo is attempted before RESUMED, when no frame has arrived yet, so it must
            // give null.
            val view = show(camera.url) { assertNull(it.takePhoto(folder.root.path + "/early.jpg")) }
            // The callback reports a byte count; the wait below needs it above zero.
            view.onStreamLiveCallBack = { bytes = it }
            await { view.fps != null && bytes > 0 }
            // Runs the drawing posted to the main thread before bmp is read.
            shadowOf(Looper.getMainLooper()).idle()
            val frame = view.bmp!!
            // Watermarks are drawn into the frame itself, at frame coordinates.
            assertEquals(Color.BLUE, frame.getPixel(14, 14))
            // the second text line is one text size below the first
            for (baseline in listOf(60, 80)) {
                assertTrue((baseline - 14 until baseline).any { y -> Color.red(frame.getPixel(8, y)) > 128 })
            }
            // The rate is a positive integer followed by fps, such as 15fps.
            assertTrue(view.fps!!.matches(Regex("[1-9]\\d*fps")))
            assertTrue(DataRateLiveData.get().value!! > 0)

            val path = folder.root.path + "/photo.jpg"
            // On success takePhoto gives back the path it was given, and the saved photo keeps the
            // frame's 160x120 size.
            assertEquals(path, view.takePhoto(path))
            val photo = BitmapFactory.decodeFile(path)
            assertEquals(160 to 120, photo.width to photo.height)
            // A missing parent folder makes takePhoto give null rather than throw.
            assertNull(view.takePhoto(folder.root.path + "/missing/photo.jpg"))

            // Leaving RESUMED must stop both jobs and refuse recording.
            owner.lifecycle.currentState = Lifecycle.State.STARTED
            assertFalse(view.mjpegLaunch!!.isActive || view.frameLaunch!!.isActive)
            assertFalse(view.record(File(folder.root, "paused.mp4")))
        }
    }

    @Test
    fun recordsTheLiveViewToMp4AndAvi() {
        // OpenCV is needed to write the AVI and to read it back in aviFrames.
        nu.pattern.OpenCV.loadLocally()
        VideoRecordEngineTest.addPassThroughEncoder()
        MjpegCamera(listOf(jpeg(160, 120, Color.BLACK))).use { camera ->
            val view = show(camera.url)
            await { view.bmp != null }
            // newFile() creates a plain file, so nothing can be created inside it and record
            // fails.
            assertFalse(view.record(File(folder.newFile(), "live.mp4")))
            for (name in listOf("live.mp4", "live.avi")) {
                val file = File(folder.root, name)
                assertTrue(view.record(file))
                assertTrue(RecordingLiveData.get().value!!)
                // Only one recording may run at a time.
                assertFalse(view.record(File(folder.root, "again.mp4")))
                Thread.sleep(300)
                // stopRecord gives the absolute path of the finished file.
                assertEquals(file.absolutePath, view.stopRecord())
                assertFalse(RecordingLiveData.get().value!!)
            }
            // Gives both recordings time to be written before their files are read.
            Thread.sleep(300)
            val mp4 = File(folder.root, "live.mp4").length()
            // With the pass-through encoder, the MP4 is expected to hold whole 160x120 NV12 frames
            // of 28,800 bytes each.
            assertTrue(mp4 > 0 && mp4 % (160 * 120 * 3 / 2) == 0L)
            val avi = VideoRecordEngineTest.aviFrames(File(folder.root, "live.avi")).first()
            assertEquals(160 to 120, avi.width() to avi.height())
        }
        ShadowMediaCodec.clearCodecs()
    }

    @Test
    fun pauseEndsTheRecordingAndResumeOrANewSurfaceShowsFramesAgain() {
        VideoRecordEngineTest.addPassThroughEncoder()
        MjpegCamera(listOf(jpeg(160, 120, Color.BLACK))).use { camera ->
            val view = show(camera.url)
            await { view.bmp != null }
            assertTrue(view.record(File(folder.root, "paused.mp4")))
            // Pausing the owner must end the running recording.
            owner.lifecycle.currentState = Lifecycle.State.STARTED
            assertFalse(RecordingLiveData.get().value!!)
            val holder = shadowOf(view).fakeSurfaceHolder
            // There are two ways to restart: resume the owner, or report a new surface. Each round
            // destroys the surface at its end, so the second round starts without one.
            for (restart in listOf(
                { owner.lifecycle.currentState = Lifecycle.State.RESUMED },
                { holder.callbacks.forEach { it.surfaceCreated(holder) } }
            )) {
                Thread.sleep(200)
                // Clearing bmp proves that the frame awaited next arrived after the restart.
                view.bmp = null
                restart()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                await { view.bmp != null }
                assertTrue(view.record(File(folder.root, "again.mp4")))
                holder.callbacks.forEach { it.surfaceDestroyed(holder) }
            }
        }
        ShadowMediaCodec.clearCodecs()
    }

    @Test
    fun refusesToRecordBeforeTheFirstFrame() {
        // The server is closed at once, so no frame ever arrives; the stream job stays active
        // while record is refused.
        val view = show(MjpegCamera(emptyList()).apply { close() }.url)
        assertTrue(view.mjpegLaunch!!.isActive)
        assertFalse(view.record(File(folder.root, "early.mp4")))
    }

    @Test
    fun reportsTheRectangleOfEachDisplayMode() {
        MjpegCamera(listOf(jpeg(160, 120, Color.BLACK))).use { camera ->
            val sizes = LinkedBlockingQueue<Size>()
            val view = show(camera.url) { it.onSizeChangedCallback = { size -> sizes.put(size) } }
            // STANDARD keeps the frame's size, BEST_FIT fills the width at the frame's 4:3 ratio
            // (width 480 gives 480x360), and FULLSCREEN takes the whole view.
            val expected = mapOf(
                MjpegView.SIZE_STANDARD to Size(160, 120),
                MjpegView.SIZE_BEST_FIT to Size(view.width, view.width * 3 / 4),
                MjpegView.SIZE_FULLSCREEN to Size(view.width, view.height)
            )
            for ((mode, size) in expected) {
                view.setDisplayMode(mode)
                // Each poll waits up to 100 ms and drops sizes until the expected one shows up.
                await { sizes.poll(100, TimeUnit.MILLISECONDS) == size }
            }
        }
    }

    @Test
    fun reconnectsWhenTheStreamEnds() {
        val first = MjpegCamera(listOf(jpeg(160, 120, Color.BLACK)))
        val view = show(first.url)
        await { view.bmp?.width == 160 }
        first.close()
        // A new server with 80x60 frames on the old port: bmp turning 80 wide shows the view
        // reconnected by itself.
        MjpegCamera(listOf(jpeg(80, 60, Color.WHITE)), port = first.port).use {
            await { view.bmp?.width == 80 }
        }
    }

    /** The host's part: an activity shows the view, creates its surface and resumes the owner. */
    private fun show(url: String, beforeResume: (MjpegView) -> Unit = {}): MjpegView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = MjpegView(activity)
        activity.setContentView(view)
        shadowOf(Looper.getMainLooper()).idle()
        // init comes after layout, so the view has a size for surfaceChanged.
        view.init(url, owner)
        val holder = shadowOf(view).fakeSurfaceHolder
        holder.callbacks.forEach {
            it.surfaceCreated(holder)
            it.surfaceChanged(holder, 0, view.width, view.height)
        }
        // The hook runs before RESUMED, so callbacks are set before streaming starts.
        beforeResume(view)
        owner.lifecycle.currentState = Lifecycle.State.RESUMED
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return view
    }
}
