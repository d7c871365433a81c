/*
 * Records video by sampling the same Bitmap over and over until stopRecord cancels the background
 * job. The caller can swap that bitmap through srcBitmap. start picks the path from the file name.
 * An .avi target goes to aviRecord, which turns each frame into an OpenCV Mat and writes MJPG at a
 * paced rate. Any other name sets up an H.264 MediaCodec encoder and an MP4 MediaMuxer, and run
 * then feeds YUV frames and calls drainEncoder, which starts the muxer on the format change and
 * passes each encoded sample to writeData. writeData rewrites presentation times so that long gaps
 * and paused spans are cut out, using difValue, pauseStartUs and lastSampleUs, which only the
 * recording coroutine touches.
 */
package com.otaliastudios.cameraview.video

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.os.SystemClock
import android.util.Log

import com.otaliastudios.cameraview.LogPlus
import com.otaliastudios.cameraview.livedata.RecordPauseLiveData

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.videoio.VideoWriter

/**
 * frameRate sets both the encoder's frame-rate key and the AVI pacing, and srcBitmap is read on
 * the IO thread every frame.
 */
class VideoRecordEngine(private val out: File,
                        private val frameRate: Int = 25,
                        var srcBitmap: Bitmap) {
    /**
     * Assigned in start just before run, so any use before a successful MP4 start throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mediaCodec: MediaCodec
    private var mediaMuxer: MediaMuxer? = null
    /**
     * Set to true in drainEncoder when the output format arrives, and it decides whether the muxer
     * is stopped at the end.
     */
    private var mMuxerStarted = false
    private var mTrackIndex = 0
    val pause = RecordPauseLiveData.get()
    private var colorFormat =
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar  //选择颜色格式
    /**
     * Each dequeue of an input or output buffer waits up to 10 ms.
     */
    private val defaultTimeOutUs = 10_000L//提交帧等待超时时间
    private var recordJob: Job? = null
    /**
     * 4:2:0 chroma covers 2×2 blocks, so an odd side loses one pixel: 641×481 becomes 640×480, and
     * getNV12 never reads the last column or row.
     */
    val widthFix: Int
    val heightFix: Int

    init {
        widthFix=if (srcBitmap.width%2!=0){
            srcBitmap.width-1
        }else{
            srcBitmap.width
        }
        heightFix=if (srcBitmap.height%2!=0){
            srcBitmap.height-1
        }else{
            srcBitmap.height
        }
    }
    private
    /**
     * Created on first use, either the first write in the loop or the release in its finally
     * block, and sized from the full bitmap rather than the even-trimmed size.
     */
    val videoWriter  by lazy {  VideoWriter(
        out.absolutePath,
        VideoWriter.fourcc('M', 'J', 'P', 'G'),
        frameRate.toDouble(),
        Size(srcBitmap.width.toDouble(), srcBitmap.height.toDouble())) }
    private
    val mat by lazy { Mat() }
    private var pauseStartUs = -1L //暂停时间
    /**
     * Total microseconds removed so far from encoder timestamps by gaps and pauses, subtracted
     * from every sample before it is checked.
     */
    private var difValue = 0L //数据累计缺失校正差值
    private var lastSampleUs = System.currentTimeMillis() * 1000L // presentation time of the previous sample
    /**
     * The AVI branch returns true without looking at recordJob, while the MP4 branch refuses a
     * second start while the job runs.
     */
    fun start(): Boolean {
        if (out.absolutePath.endsWith(".avi",true)){
            aviRecord()
            return true
        }
        if (recordJob?.isActive == true) {
            return false
        }
        val mediaFormat = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            widthFix,
            heightFix
        ) // 创建默认格式，只需要指定mime类型，宽和高
        mediaFormat.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            colorFormat
        ) // 设置颜色格式为COLOR_FormatYUV420SemiPlanar，NV12
        mediaFormat.setInteger(
            MediaFormat.KEY_BIT_RATE,
            widthFix * heightFix * 2
        ) // 设置码率，2bytes/pix 也即16bit/pxl
        mediaFormat.setInteger(
            MediaFormat.KEY_FRAME_RATE,
            frameRate
        ) // 设置编码帧率
        mediaFormat.setInteger(
            MediaFormat.KEY_I_FRAME_INTERVAL,
            1
        ) // 设置GOP(Group of Picture) 的IDR Frame的时间间隔为1s
        try { // 创建编码器
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            // If the muxer cannot open the file, the IOException returns false before the codec is
            // configured.
            out.parentFile.mkdirs()
            if (!out.exists()) {
                out.createNewFile()
            }
            // MediaMuxer的第一个参数是输出文件的路径，第二个参数是配置容器格式
            mediaMuxer =
                MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        mediaCodec.configure(
            mediaFormat,
            null,
            null,
            MediaCodec.CONFIGURE_FLAG_ENCODE
        ) // 配置
        mediaCodec.start() // 启动
        run()
        return true
    }

    private fun run() {
        recordJob =
            GlobalScope.launch(Dispatchers.IO) {
                val info =
                    MediaCodec.BufferInfo()
                // input
                var inputBuffers: Array<ByteBuffer?>? = null
                // Up to and including Lollipop the buffer arrays are fetched once; later versions
                // ask the codec for each index.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    inputBuffers = mediaCodec.inputBuffers
                }
                // There is no delay between frames here, so the real frame rate depends on how
                // fast input buffers free up and the conversion runs.
                while (isActive) { // 从编码器中获取一个可用输入的缓冲区下标
                    val inputBufferIndex =
                        mediaCodec.dequeueInputBuffer(defaultTimeOutUs)
                    if (inputBufferIndex >= 0) { // 纳秒转化成微妙
                        // The timestamp is in microseconds on the boot clock, so every difference
                        // in writeData is in microseconds.
                        val ptsUsec =
                            SystemClock.elapsedRealtimeNanos() / 1000
                        val start=SystemClock.elapsedRealtime()
                        val input  = getNV12(widthFix,heightFix,srcBitmap)
                        val inputBuffer: ByteBuffer? =
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                                inputBuffers!![inputBufferIndex]
                            } else {
                                mediaCodec.getInputBuffer(inputBufferIndex)
                            }
                        inputBuffer!!.clear()
                        inputBuffer.put(input)
                        mediaCodec.queueInputBuffer(
                            inputBufferIndex,
                            0 /* offset */,
                            input.size,
                            ptsUsec,
                            0 /* flags */
                        )
                        // Draining with endOfStream false returns as soon as the encoder has
                        // nothing ready, so input and output alternate on this one thread.
                        drainEncoder(false, info)
                        LogPlus.i("bitmapToNV12===>" + (SystemClock.elapsedRealtime() - start))
                    } else { // 从编码器获取可用输入buff索引失败
                        // A cancel is seen by the loop check, so the end of stream below still runs.
                        Thread.sleep(50)
                    }
                }
                // 标志为END OF STREAM，
                val inputBufferIndex =
                    mediaCodec.dequeueInputBuffer(defaultTimeOutUs)
                if (inputBufferIndex >= 0) { // 纳秒转化成微妙
                    val ptsUsec =
                        SystemClock.elapsedRealtimeNanos() / 1000
                    mediaCodec.queueInputBuffer(
                        inputBufferIndex,
                        0 /* offset */,
                        0 /* input.size */,
                        ptsUsec,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM /* flags */
                    )
                    // With true, the drain keeps polling until a buffer carries the end-of-stream
                    // flag.
                    drainEncoder(true, info)
                }
                // The codec is released only after the final drain; the muxer is stopped only if
                // it was ever started, as stopping an unstarted muxer throws, and released always.
                mediaCodec.stop()
                mediaCodec.release()
                if (mediaMuxer != null) {
                    if (mMuxerStarted) {
                        mediaMuxer!!.stop()
                    }
                    mediaMuxer!!.release()
                }
            }
    }

    private fun aviRecord() {
        recordJob =
            GlobalScope.launch(Dispatchers.IO) {
            // At 25 fps this is 40 ms per frame.
            val fpsInterval=1000L/frameRate
            var count=0
            var firstTime=SystemClock.elapsedRealtime()
                // 取消时也要释放写入器，否则AVI文件不完整
                try {
                    while (isActive) {
                        val start=SystemClock.elapsedRealtime()
                        Utils.bitmapToMat(srcBitmap, mat)
                        // While paused, the frame is still converted and paced but not written, so
                        // the file just lacks those frames.
                        if (pause.value!=true){
                            videoWriter.write(mat)
                        }
                        val cha=SystemClock.elapsedRealtime()- start
                        LogPlus.i("bitmap转Mat花费===>" + cha)
                        // With a 40 ms interval and a 10 ms conversion the delay is 26 ms, and a
                        // conversion of 36 ms or more gives no delay; delay is cancellable, so
                        // stopRecord can end the loop here and the finally block still runs.
                        if (fpsInterval - cha > 4) {
                            delay(fpsInterval - cha - 4)
                        }
                        count++
                        if (count%frameRate==0){
                            LogPlus.w("${frameRate}帧花费时间==>"+(SystemClock.elapsedRealtime()-firstTime))
                            firstTime=SystemClock.elapsedRealtime()
                        }
                    }
                } finally {
                    videoWriter.release()
                    mat.release()
                    LogPlus.e("关闭AVI录像了")
                }
            }
    }

    /**
     * When endOfStream is false it leaves at the first try-again, and when true it loops until the
     * end-of-stream buffer comes out.
     */
    private fun drainEncoder(
        endOfStream: Boolean,
        bufferInfo: MediaCodec.BufferInfo
    ) {
        var encoderOutputBuffers: Array<ByteBuffer?>? = null
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            encoderOutputBuffers = mediaCodec.outputBuffers
        }
        var outputBufferIndex: Int
        if (endOfStream) {
            try {
                mediaCodec.signalEndOfInputStream()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        while (true) {
            outputBufferIndex = mediaCodec.dequeueOutputBuffer(
                bufferInfo,
                defaultTimeOutUs
            )
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break // out of while
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { // expected once
                // A second format change throws and ends the recording coroutine.
                if (mMuxerStarted) {
                    throw IllegalStateException("format changed twice")
                }
                val newFormat = mediaCodec.outputFormat
                // The track must be added before start, and mTrackIndex is used by every later
                // writeSampleData.
                mTrackIndex = mediaMuxer!!.addTrack(newFormat)
                mediaMuxer!!.start()
                mMuxerStarted = true
            } else if (outputBufferIndex < 0) {
                Log.d(
                    "YapVideoEncoder",
                    "unexpected result from encoder.dequeueOutputBuffer: $outputBufferIndex"
                )
                // let's ignore it
            } else {
                val encodedData: ByteBuffer? =
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        encoderOutputBuffers!![outputBufferIndex]
                    } else {
                        mediaCodec.getOutputBuffer(outputBufferIndex)
                    }
                if (encodedData == null) {
                    throw IllegalStateException("encoderOutputBuffer " + outputBufferIndex + " was null")
                }
                // Config data already reached the muxer in the format passed to addTrack, and a
                // size of 0 makes writeData skip the buffer.
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) { // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    bufferInfo.size = 0
                }
                writeData(bufferInfo, encodedData)
                // The buffer goes back to the codec only after writeData returns, because the
                // muxer reads it during the write.
                mediaCodec.releaseOutputBuffer(
                    outputBufferIndex,
                    false
                )
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    if (!endOfStream) {
                        Log.d(
                            "YapVideoEncoder",
                            "reached end of stream unexpectedly"
                        )
                    } else {
                        Log.d("YapVideoEncoder", "end of stream reached")
                    }
                    break // out of while
                }
            }
        }
    }

    private fun writeData(
        bufferInfo: MediaCodec.BufferInfo,
        outputBuffer: ByteBuffer?
    ) {
        // Zero-size buffers, such as config data or an empty end-of-stream, skip all timestamp
        // bookkeeping.
        if (bufferInfo.size != 0) {
            if (!mMuxerStarted) {
                Log.d(
                    "YapVideoEncoder",
                    "error:muxer hasn't started"
                )
            }
            // Position and limit narrow the buffer to exactly this sample's bytes.
            outputBuffer!!.position(bufferInfo.offset)
            outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
            bufferInfo.presentationTimeUs -= difValue
            // For example, with difValue 0, a last sample at 5,000,000 and this one at 7,500,000,
            // the gap of 2,500,000 is over one second, so difValue grows by 2,480,000 and this
            // sample is written at 5,020,000, 20 ms after the last.
            val fpsCha=bufferInfo.presentationTimeUs-lastSampleUs
            if(fpsCha>1000*1000L){
                difValue += fpsCha-20000
                bufferInfo.presentationTimeUs -= fpsCha-20000
                LogPlus.e("数据很久没来了==>${fpsCha}")
            }
            // This is updated before the pause check, so dropped samples still move it forward and
            // a pause is not also counted as a gap.
            lastSampleUs=bufferInfo.presentationTimeUs
            LogPlus.i("当前的实际时间===>presentation:" + bufferInfo.presentationTimeUs)
            // While paused, samples are dropped rather than written; pauseStartUs keeps the time of
            // the first dropped sample, and -1 means no pause is open.
            if (pause.value == true) { //记录第一次暂停时间点
                if (pauseStartUs == -1L) {
                    pauseStartUs = bufferInfo.presentationTimeUs
                    LogPlus.w("開始暂停--->" + pauseStartUs / 1000)
                }
                return
            }
            // If the pause began at 10,000,000 and the first sample after it is at 13,000,000,
            // then 3,000,000 is added to difValue and this sample is written at 10,000,000, with
            // every later sample shifted by the same amount.
            if (pauseStartUs != -1L) {
                val cha = bufferInfo.presentationTimeUs - pauseStartUs
                LogPlus.e("暂停后时间-->" + bufferInfo.presentationTimeUs + "-暂停时间-->" + pauseStartUs)
                difValue += cha
                pauseStartUs = -1L
                bufferInfo.presentationTimeUs -= cha
                LogPlus.w("暂停时间为===>" + difValue / 1000 + "--本次暂停==>" + cha / 1000)
            }
            // A failed write is printed and that sample is lost, but recording goes on.
            try {
                mediaMuxer!!.writeSampleData(
                    mTrackIndex,
                    outputBuffer,
                    bufferInfo
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * bitmap转为YUV
     */
    private fun getNV12(
        inputWidth: Int,
        inputHeight: Int,
        scaled: Bitmap
    ): ByteArray {
        // Reads the top-left inputWidth×inputHeight pixels as ARGB ints, and the output holds one
        // luma byte per pixel plus half as many chroma bytes: 640×480 gives 460,800 bytes.
        val argb = IntArray(inputWidth * inputHeight)
        scaled.getPixels(argb, 0, inputWidth, 0, 0, inputWidth, inputHeight)
        val yuv = ByteArray(inputWidth * inputHeight * 3 / 2)
        encodeYUV420SP(yuv, argb, inputWidth, inputHeight)
        return yuv
    }

    /**
     * 将bitmap中的RGBA像素点转为YUV
     */
    private fun encodeYUV420SP(yuv420sp: ByteArray, argb: IntArray, width: Int, height: Int) {
        // Luma fills the first frameSize bytes and chroma pairs follow; for a 4×2 frame, Y takes
        // bytes 0–7 and pairs from pixels (0,0) and (2,0) fill bytes 8–11, 12 bytes in all.
        val frameSize = width * height
        var yIndex = 0
        var uvIndex = frameSize
        var R: Int
        var G: Int
        var B: Int
        var Y: Int
        var U: Int
        var V: Int
        var index = 0
        for (j in 0 until height) {
            for (i in 0 until width) {
                // Alpha is ignored, and each mask is applied before the shift because `and` and
                // `shr` group left to right.
                R = argb[index] and 0xff0000 shr 16
                G = argb[index] and 0xff00 shr 8
                B = argb[index] and 0xff shr 0
                // well known RGB to YUV algorithm
                Y = (66 * R + 129 * G + 25 * B + 128 shr 8) + 16
                U = (112 * R - 94 * G - 18 * B + 128 shr 8) + 128
                V = (-38 * R - 74 * G + 112 * B + 128 shr 8) + 128
                // A plane of Y followed by interleaved chroma samples, each sampled by a factor of 2:
                //    for every 4 Y pixels there is one chroma pair.  Note the sampling is every other
                //    pixel AND every other scanline.
                yuv420sp[yIndex++] = (if (Y < 0) 0 else if (Y > 255) 255 else Y).toByte()
                // index parity equals column parity only because the width is even, so each pair
                // comes from the top-left pixel of a 2×2 block, with V written before U.
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv420sp[uvIndex++] = (if (V < 0) 0 else if (V > 255) 255 else V).toByte()
                    yuv420sp[uvIndex++] = (if (U < 0) 0 else if (U > 255) 255 else U).toByte()
                }
                index++
            }
        }
    }

    /**
     * cancel does not wait, so the final drain and release in run, or the finally block in
     * aviRecord, may still be running when the path is returned; null means no job was active.
     */
    fun stopRecord(): String? {
        return if (recordJob?.isActive==true){
            recordJob?.cancel()
            out.absolutePath
        }else{
            null
        }
    }


}
