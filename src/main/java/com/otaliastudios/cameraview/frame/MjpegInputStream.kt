/*
 * Splits a multipart MJPEG byte stream into single JPEG frames. Each read marks the stream and
 * scans for the JPEG start marker to learn the part-header length. It then resets, reads the
 * header and takes the frame length from its Content-Length line, or searches for the end marker
 * when that line is missing or malformed. After another reset the header is skipped and the frame
 * lands in the reused frameData buffer. readMjpegFrame decodes it to a Bitmap, readFrame queues a
 * copy, and both share header, frameData and mContentLength, so calls must not overlap.
 */
package com.otaliastudios.cameraview.frame

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.otaliastudios.cameraview.LogPlus
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Properties
import java.util.concurrent.LinkedBlockingQueue

/**
 * The buffer is as large as the mark limit, so reset stays valid while a header and frame fit in
 * 200000 bytes.
 */
class MjpegInputStream(input: InputStream?) : DataInputStream(BufferedInputStream(input, FRAME_MAX_LENGTH)) {

    private val SOI_MARKER = byteArrayOf(0xFF.toByte(), 0xD8.toByte())
    private val EOF_MARKER = byteArrayOf(0xFF.toByte(), 0xD9.toByte())
    private val CONTENT_LENGTH = "Content-Length"
    /**
     * Length of the last frame: -1 before any frame, and also the reference size for the
     * simplified end search.
     */
    private var mContentLength = -1
    /**
     * Reused across frames and reallocated only when the header length differs from headerLenPrev.
     */
    var header: ByteArray? = null
    var frameData: ByteArray? = null
    /**
     * Read by the simplified end search only; the frame readers keep their header length in a
     * local of the same name.
     */
    var headerLen = -1
    var headerLenPrev = -1
    /**
     * Holds at most 20 frames; readFrame uses offer, so a frame arriving while the queue is full
     * is dropped rather than blocking.
     */
    val frameQueue = LinkedBlockingQueue<ByteArray>(20)

    /**
     * 读取字节流直到找到seq，返回seq结束的位置，找不到返回-1
     */
    @Throws(IOException::class)
    private fun getEndOfSequence(input: DataInputStream, seq: ByteArray): Int {
        // Returns the count of bytes consumed up to and including the last seq byte: with FF D9 at
        // offsets 10 and 11 it returns 12. Reading past end of stream throws EOFException rather
        // than returning -1.
        var seqIndex = 0
        var c: Byte = 0
        for (i in 0 until FRAME_MAX_LENGTH) {
            c = input.readUnsignedByte().toByte()
            if (c == seq[seqIndex]) {
                seqIndex++
                if (seqIndex == seq.size)
                    return i + 1
            } else seqIndex = 0
        }
        return -1
    }

    /**
     * 返回seq开始的位置，找不到返回-1
     */
    @Throws(IOException::class)
    private fun getStartOfSequence(input: DataInputStream, seq: ByteArray): Int {
        val end = getEndOfSequence(input, seq)
        // In the same example, 12 - 2 gives 10, the offset of the marker's first byte, which
        // callers use as the header length.
        return if (end < 0) -1 else end - seq.size
    }

    /**
     * 以上一帧的长度为参考，只在其一半到一倍半的范围内查找seq的结束位置
     */
    @Throws(IOException::class)
    private fun getEndOfSequenceSimplified(input: DataInputStream, seq: ByteArray): Int {
        var seqIndex = 0
        var c: Byte
        // Integer division: with the initial mContentLength of -1, startPos is 0 and endPos is -1,
        // so the loop never runs and -1 sends the caller to the full scan.
        val startPos = mContentLength / 2
        val endPos = 3 * mContentLength / 2
        skipBytes(headerLen + startPos)
        for (i in 0 until endPos - startPos) {
            c = input.readUnsignedByte().toByte()
            if (c == seq[seqIndex]) {
                seqIndex++
                if (seqIndex == seq.size) return headerLen + startPos + i + 1
            } else seqIndex = 0
        }
        return -1
    }

    @Throws(IOException::class, NumberFormatException::class, IllegalArgumentException::class)
    private fun parseContentLength(headerBytes: ByteArray): Int {
        val headerIn = ByteArrayInputStream(headerBytes)
        val props = Properties()
        // Properties accepts ':' as a separator, so a "Content-Length: 1234" line parses as key
        // and value; a malformed escape makes load throw IllegalArgumentException.
        props.load(headerIn)
        // 缺少Content-Length时抛出NumberFormatException，由调用方改为查找帧结束标记
        val length = Integer.parseInt(props.getProperty(CONTENT_LENGTH))
        if (length < 0) throw NumberFormatException("Negative $CONTENT_LENGTH: $length")
        return length
    }

    /**
     * 读取length字节到frameData，缓冲区随实际收到的数据增长
     */
    @Throws(IOException::class)
    private fun readFrameData(length: Int) {
        // A negative length means the end-marker search failed.
        if (length < 0) throw IOException("Frame end not found")
        var buffer = frameData ?: ByteArray(FRAME_MAX_LENGTH)
        frameData = buffer
        var offset = 0
        while (offset < length) {
            if (offset == buffer.size) {
                // Doubles the buffer but never past length + 100 or Int.MAX_VALUE: for a
                // 250000-byte frame the 200000-byte buffer becomes 250100 bytes and the loop reads
                // the remaining 50000.
                buffer = buffer.copyOf(minOf(buffer.size * 2L, length + 100L, Int.MAX_VALUE.toLong()).toInt())
                frameData = buffer
            }
            // Bytes beyond length are never requested, so the next part stays in the stream.
            val count = read(buffer, offset, minOf(buffer.size, length) - offset)
            if (count < 0) throw EOFException()
            offset += count
        }
    }

    @Throws(IOException::class)
    fun readMjpegFrame(): Bitmap? {
        // Every later reset returns here, so the scan, header read and frame read all start from
        // this part's first byte.
        mark(FRAME_MAX_LENGTH)
        val headerLen: Int
        try {
            headerLen = getStartOfSequence(this, SOI_MARKER)
        } catch (e: IOException) {
            // End of stream during the scan yields null instead of propagating.
            reset()
            return null
        }
        // No start marker within the search window
        if (headerLen < 0) {
            reset()
            return null
        }

        reset()
        if (header == null || headerLen != headerLenPrev) {
            header = ByteArray(headerLen)
        }
        headerLenPrev = headerLen
        // The header is everything before the start marker, so afterwards the stream sits on the
        // FF D8 bytes.
        readFully(header!!)
        try {
            mContentLength = parseContentLength(header!!)
        } catch (nfe: NumberFormatException) {
            // Try the window around the previous frame's size first, then rewind and scan for the
            // end marker; subtracting headerLen turns its end offset into a JPEG length that
            // includes FF D9.
            mContentLength = getEndOfSequenceSimplified(this, EOF_MARKER)
            if (mContentLength < 0) {
                reset()
                mContentLength = getEndOfSequence(this, EOF_MARKER) - headerLen
            }
        } catch (e: IllegalArgumentException) {
            mContentLength = getEndOfSequenceSimplified(this, EOF_MARKER)
            if (mContentLength < 0) {
                reset()
                mContentLength = getEndOfSequence(this, EOF_MARKER) - headerLen
            }
        } catch (e: IOException) {
            reset()
            return null
        }

        reset()
        // Discards wherever the fallback searches left the position and lands back on the start
        // marker.
        skipBytes(headerLen)
        readFrameData(mContentLength)
        // frameData may be longer than the frame, so only the first mContentLength bytes are
        // decoded; BitmapFactory returns null if they are not a valid image.
        return BitmapFactory.decodeByteArray(frameData, 0, mContentLength)
    }

    @Throws(IOException::class)
    fun readFrame(): Int {
        mark(FRAME_MAX_LENGTH)
        val headerLen: Int
        try {
            headerLen = getStartOfSequence(this, SOI_MARKER)
        } catch (e: IOException) {
            LogPlus.e(TAG, "IOException in getting headerLen.")
            reset()
            return -1
        }
        if (headerLen < 0) {
            reset()
            return -1
        }

        reset()
        if (header == null || headerLen != headerLenPrev) {
            header = ByteArray(headerLen)
        }
        headerLenPrev = headerLen
        readFully(header!!)

        try {
            mContentLength = parseContentLength(header!!)
        } catch (nfe: NumberFormatException) {
            mContentLength = getEndOfSequenceSimplified(this, EOF_MARKER)
            if (mContentLength < 0) {
                reset()
                mContentLength = getEndOfSequence(this, EOF_MARKER) - headerLen
            }
        } catch (e: IllegalArgumentException) {
            mContentLength = getEndOfSequenceSimplified(this, EOF_MARKER)
            if (mContentLength < 0) {
                reset()
                mContentLength = getEndOfSequence(this, EOF_MARKER) - headerLen
            }
        } catch (e: IOException) {
            reset()
            return -1
        }

        reset()
        skipBytes(headerLen)
        readFrameData(mContentLength)
        // A right-sized copy is queued because frameData is overwritten by the next read.
        val fd = ByteArray(mContentLength)
        System.arraycopy(frameData, 0, fd, 0, mContentLength)

        frameQueue.offer(fd)
        // 0 means a frame was read even if offer dropped it; -1 means no start marker or a read
        // failure before the frame body.
        return 0
    }

    fun freeCameraMemory() {
        // Closing the DataInputStream also closes the buffered wrapper and the source stream.
        close()
    }

    companion object {

        private const val FRAME_MAX_LENGTH = 200000
        private const val HEADER_MAX_LENGTH = 100
        private const val TAG = "MJPEG"
        private const val DEBUG = false

        /**
         * Wraps the response body of an HTTP connection; any exception, such as a malformed URL or
         * a failed connection, yields null.
         */
        fun read(surl: String?): MjpegInputStream? {
            try {
                val url: URL = URL(surl)
                val res = url.openConnection() as HttpURLConnection
                return MjpegInputStream(res.getInputStream())
            } catch (e: Exception) {
                return null
            }
        }
    }
}
