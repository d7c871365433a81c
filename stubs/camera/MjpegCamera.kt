/*
 * Stand-in for the MJPEG camera (a device): serves the JPEG frames it is given, in a loop, as
 * multipart/x-mixed-replace over HTTP on 127.0.0.1, each part with a Content-Length header or,
 * when contentLength is false, without one.
 */
package stubs

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class MjpegCamera(
    private val frames: List<ByteArray>,
    private val contentLength: Boolean = true,
    port: Int = 0
) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    val url: String get() = "http://127.0.0.1:$port/"

    private val acceptor = thread(isDaemon = true) {
        while (!server.isClosed) {
            val socket = try { server.accept() } catch (e: IOException) { break }
            thread(isDaemon = true) { serve(socket) }
        }
    }

    private fun serve(socket: Socket) = socket.use {
        val request = it.getInputStream().bufferedReader()
        while (!request.readLine().isNullOrEmpty()) Unit
        val out = it.getOutputStream()
        try {
            out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=$BOUNDARY\r\n\r\n".toByteArray())
            var index = 0
            while (!server.isClosed) {
                val frame = frames[index++ % frames.size]
                val length = if (contentLength) "Content-Length: ${frame.size}\r\n" else ""
                out.write("--$BOUNDARY\r\nContent-Type: image/jpeg\r\n$length\r\n".toByteArray())
                out.write(frame)
                out.write("\r\n".toByteArray())
                out.flush()
                Thread.sleep(FRAME_INTERVAL_MS)
            }
        } catch (e: IOException) {
            // the viewer hung up
        }
    }

    /** Stops serving; the port is free again when this returns. */
    override fun close() {
        server.close()
        acceptor.join()
    }

    companion object {
        const val BOUNDARY = "frame"
        const val FRAME_INTERVAL_MS = 40L
    }
}
