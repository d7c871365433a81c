/*
 * Tests MjpegInputStream on hand-built multipart bytes and on the local camera. Each part holds a
 * boundary line, a Content-Type line, an optional Content-Length header, the JPEG and a closing
 * CRLF, and the stream ends with the closing boundary. readFrame gives 0 for each frame it puts in
 * frameQueue and -1 once nothing more is found.
 */
package com.otaliastudios.cameraview.frame

import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.otaliastudios.cameraview.jpeg
import stubs.MjpegCamera
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class MjpegInputStreamTest {
    /**
     * The two frames differ in size, so their order in the queue can be checked.
     */
    private val small = jpeg(32, 24, Color.RED)
    private val large = jpeg(64, 48, Color.GREEN)

    @Test
    fun readsFramesByContentLengthThenEnds() {
        // Both parts carry a correct Content-Length.
        val stream = stream(part(small, "Content-Length: ${small.size}"), part(large, "Content-Length: ${large.size}"))
        assertEquals(0, stream.readFrame())
        assertEquals(0, stream.readFrame())
        assertEquals(-1, stream.readFrame())
        assertArrayEquals(small, stream.frameQueue.poll())
        assertArrayEquals(large, stream.frameQueue.poll())
    }

    @Test
    fun findsTheEndMarkerWhenContentLengthIsMissingOrBad() {
        // An empty, a non-numeric and a negative length must all fall back to finding the frame's
        // end marker.
        for (header in listOf("", "Content-Length: many", "Content-Length: -5")) {
            val stream = stream(part(small, header), part(small, header), part(large, header))
            repeat(3) { assertEquals(0, stream.readFrame()) }
            assertArrayEquals(header, small, stream.frameQueue.poll())
            assertArrayEquals(header, small, stream.frameQueue.poll())
            assertArrayEquals(header, large, stream.frameQueue.poll())
        }
    }

    @Test
    fun endsWhenNoFrameStartsWithinTheSearchWindow() {
        // 200,001 zero bytes hold no frame start, so readFrame gives -1 and readMjpegFrame gives
        // null.
        val noise = ByteArray(200_001)
        assertEquals(-1, MjpegInputStream(ByteArrayInputStream(noise)).readFrame())
        assertNull(MjpegInputStream(ByteArrayInputStream(noise)).readMjpegFrame())
    }

    @Test
    fun readsBitmapsFromTheCamera() {
        // With contentLength false the server leaves out the header. Two frames are read although
        // the list holds one.
        MjpegCamera(listOf(large), contentLength = false).use { camera ->
            val stream = MjpegInputStream.read(camera.url)!!
            repeat(2) {
                val bitmap = stream.readMjpegFrame()!!
                assertEquals(64, bitmap.width)
                assertEquals(48, bitmap.height)
            }
            stream.close()
        }
    }

    private fun part(frame: ByteArray, header: String) =
        "--frame\r\nContent-Type: image/jpeg\r\n$header\r\n\r\n".toByteArray() + frame + "\r\n".toByteArray()

    /**
     * reduce joins the parts into one array and needs at least one part.
     */
    private fun stream(vararg parts: ByteArray) =
        MjpegInputStream(ByteArrayInputStream(parts.reduce { a, b -> a + b } + "--frame--\r\n".toByteArray()))
}
