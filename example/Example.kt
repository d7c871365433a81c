/*
 * Runs the library end to end under Robolectric and prints what it observes rather than asserting
 * anything. It starts a local MJPEG source, registers a watermark in the shared MarkMapLiveData
 * map, and stacks an MjpegView under a MarkView in one activity. The test plays the host's part
 * itself: it calls init, fires the fake surface callbacks and moves the lifecycle owner to
 * RESUMED. It then waits for a frame rate, takes a photo and makes one MP4 and one AVI recording.
 * Last, it destroys the owner and removes the registered encoder.
 */
package example

import android.app.Activity
import android.graphics.Color
import android.graphics.Point
import android.media.MediaFormat
import android.os.Looper
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.otaliastudios.cameraview.MarkView
import com.otaliastudios.cameraview.MjpegView
import com.otaliastudios.cameraview.R
import com.otaliastudios.cameraview.jpeg
import com.otaliastudios.cameraview.entity.WarterMarkBean
import com.otaliastudios.cameraview.livedata.DataRateLiveData
import com.otaliastudios.cameraview.livedata.MarkMapLiveData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import stubs.MjpegCamera
import java.io.File
import java.time.Duration

/**
 * The library as an app uses it, under Robolectric: a live view of the camera stand-in with a
 * watermark, a MarkView over it, a photo and two short recordings.
 * Run: mvn test -Dtest=Example [-Dframes=folder of JPEG files]
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * The test drives this owner by setting currentState; both views observe it, and RESUMED is
     * what starts streaming in MjpegViewTest.
     */
    private val owner = object : LifecycleOwner {
        override val lifecycle = LifecycleRegistry(this)
    }

    @Test
    fun run() {
        // The app's part as on Android: load OpenCV; the host's part: an AVC encoder for the frames.
        nu.pattern.OpenCV.loadLocally()
        // The lambda copies each input buffer to the output unchanged, so encoded frames are the
        // raw frames; 1 shl 22 is 4,194,304 bytes for the input and for the output buffer.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 22, 1 shl 22) { input, output -> output.put(input) })
        // Recordings and the photo go under target/example, which is created if missing.
        val out = File("target/example").apply { mkdirs() }
        // use closes the camera when the block ends, after the owner is destroyed inside it.
        MjpegCamera(frames()).use { camera ->
            MarkMapLiveData.get().value["time"] = WarterMarkBean(point = Point(10, 30), text = "CAM 1\nexample", color = Color.YELLOW)

            // setup() takes the activity through create, start and resume.
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            val view = MjpegView(activity)
            // With refresh_scale 0.5 the MarkView reports half its laid-out size, as MarkViewTest
            // checks.
            val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.refresh_rate, "200").addAttribute(R.attr.refresh_scale, "0.5").build()
            val markView = MarkView(activity, attrs)
            markView.onSizeChangedCallback = { println("MarkView size: ${it.width}x${it.height}") }
            // markView is added second, so the FrameLayout draws it over the video view.
            activity.setContentView(FrameLayout(activity).apply { addView(view); addView(markView) })
            // Runs the pending layout so the views have sizes before init and surfaceChanged read
            // them.
            idle()
            view.init(camera.url, owner)
            markView.setLifecycleOwner(owner)
            val holder = shadowOf(view).fakeSurfaceHolder
            // No real surface exists under Robolectric, so the fake holder's callbacks are called
            // by hand with the view's own size.
            holder.callbacks.forEach { it.surfaceCreated(holder); it.surfaceChanged(holder, 0, view.width, view.height) }
            owner.lifecycle.currentState = Lifecycle.State.RESUMED
            // Forces a second layout pass on the MarkView, as MarkViewTest.layOut also does.
            markView.requestLayout()
            idle(Duration.ofMillis(100))

            // Polls every 50 ms until the view reports a frame rate.
            while (view.fps == null) Thread.sleep(50)
            // Runs the drawing posted to the main thread so bmp holds a frame before it is read.
            idle()
            println("Frame: ${view.bmp!!.width}x${view.bmp!!.height}, ${view.fps}, ${DataRateLiveData.get().value} KiB/s")
            // takePhoto gives back the path on success and null otherwise, so the length is only
            // read for a non-null path.
            val photo = view.takePhoto(File(out, "photo.jpg").path)
            println("Photo: $photo (${photo?.let { File(it).length() }} bytes)")
            // The same view records twice, and the file extension selects MP4 or AVI; OpenCV is
            // loaded above for the AVI.
            for (name in listOf("clip.mp4", "clip.avi")) {
                view.record(File(out, name))
                Thread.sleep(1000)
                val path = view.stopRecord()
                // Gives the recorder time to finish writing before the file length is read.
                Thread.sleep(300)
                println("Recording: $path (${path?.let { File(it).length() }} bytes)")
            }
            owner.lifecycle.currentState = Lifecycle.State.DESTROYED
        }
        // Encoders registered with ShadowMediaCodec stay registered until cleared.
        ShadowMediaCodec.clearCodecs()
    }

    /** The JPEG files of the folder given as -Dframes, else three frames made here. */
    private fun frames(): List<ByteArray> {
        // The regex matches .jpg and .jpeg in any case; listFiles gives null when the path is not
        // a folder, and !! then throws.
        System.getProperty("frames")?.let { dir ->
            return File(dir).listFiles { f -> f.name.matches(Regex("(?i).*\\.jpe?g")) }!!.sorted().map { it.readBytes() }
        }
        // These are three 640x480 frames, each of one colour.
        return listOf(Color.DKGRAY, Color.BLUE, Color.GRAY).map { jpeg(640, 480, it) }
    }

    /**
     * Advances the main looper's clock by time and runs whatever falls due; ZERO runs only what is
     * due already.
     */
    private fun idle(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)
}
