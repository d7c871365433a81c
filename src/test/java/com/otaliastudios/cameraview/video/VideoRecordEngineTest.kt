/*
 * Tests VideoRecordEngine writing one repeated bitmap to MP4 through the pass-through AVC encoder
 * and to AVI through OpenCV. The file extension selects the format. The tests check pausing
 * through RecordPauseLiveData, and that start and stopRecord fail cleanly. Frames are written in
 * the background, so the tests sleep before reading files. tearDown clears the encoder and the
 * pause flag because both are process-wide.
 */
package com.otaliastudios.cameraview.video

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import com.otaliastudios.cameraview.livedata.RecordPauseLiveData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.opencv.core.Mat
import org.opencv.videoio.VideoCapture
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoRecordEngineTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Odd sides check how the engine rounds to an even size.
     */
    private val red = Bitmap.createBitmap(33, 25, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    @Before
    fun addEncoder() = addPassThroughEncoder()

    @After
    fun tearDown() {
        ShadowMediaCodec.clearCodecs()
        RecordPauseLiveData.get().value = false
    }

    @Test
    fun recordsAnOddSizedBitmapAsNv12OfTheEvenSizeBelow() {
        val file = File(folder.root, "odd.mp4")
        val engine = VideoRecordEngine(file, 25, red)
        assertTrue(engine.start())
        Thread.sleep(300)
        assertEquals(file.absolutePath, engine.stopRecord())
        Thread.sleep(200)
        val bytes = file.readBytes()
        // A 32x24 NV12 frame takes 32*24*3/2 = 1152 bytes, so the file holds whole frames of the
        // even size below 33x25.
        assertTrue(bytes.isNotEmpty() && bytes.size % (32 * 24 * 3 / 2) == 0)
        // Y of red, then the chroma pair in NV12 order: U (Cb) before V (Cr)
        assertEquals(listOf(82, 82), bytes.take(2).map { it.toInt() and 0xff })
        // The interleaved chroma plane starts after the 768 bytes of Y.
        assertEquals(listOf(90, 240), bytes.drop(32 * 24).take(2).map { it.toInt() and 0xff })
    }

    @Test
    fun writesNoFramesWhilePaused() {
        nu.pattern.OpenCV.loadLocally()
        val mp4 = File(folder.root, "paused.mp4")
        val avi = File(folder.root, "paused.avi")
        // Paused before start: the MP4 stays empty and no AVI is created.
        RecordPauseLiveData.get().value = true
        val engines = listOf(VideoRecordEngine(mp4, 25, red), VideoRecordEngine(avi, 25, red))
        engines.forEach { it.start() }
        Thread.sleep(300)
        assertEquals(0L, mp4.length())
        assertFalse(avi.exists())
        // Frames are written once the pause is lifted.
        RecordPauseLiveData.get().value = false
        Thread.sleep(300)
        engines.forEach { it.stopRecord() }
        Thread.sleep(300)
        assertTrue(mp4.length() > 0)
        val first = aviFrames(avi).first()
        assertEquals(33 to 25, first.width() to first.height())
        // Read back in OpenCV's BGR order, red stays red
        val (b, g, r) = first.get(first.rows() / 2, first.cols() / 2).map { it.toInt() }
        // The wide bounds allow for colour loss in the AVI.
        assertTrue("BGR $b $g $r", b < 40 && g < 40 && r > 215)
    }

    @Test
    fun stopRecordGivesNullWhenIdleAndStartFailsOnAnUnwritableFile() {
        // stopRecord without a start gives null.
        assertNull(VideoRecordEngine(File(folder.root, "idle.mp4"), 25, red).stopRecord())
        // newFile() is a plain file, so clip.mp4 cannot be created inside it.
        val unwritable = VideoRecordEngine(File(folder.newFile(), "clip.mp4"), 25, red)
        assertFalse(unwritable.start())
        assertNull(unwritable.stopRecord())
    }

    /**
     * MjpegViewTest uses these helpers too.
     */
    companion object {
        /** The host's part: an AVC encoder whose buffers hold whole frames, passing them on as they are. */
        fun addPassThroughEncoder() = ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) }
        )

        /** The frames OpenCV reads back from an AVI (BGR). */
        fun aviFrames(file: File): List<Mat> {
            val capture = VideoCapture(file.absolutePath)
            // A fresh Mat for each read keeps the frames apart, and the first failed read ends the
            // sequence.
            val frames = generateSequence { Mat().takeIf { capture.read(it) } }.toList()
            // The capture is released once all frames are read.
            capture.release()
            return frames
        }
    }
}
