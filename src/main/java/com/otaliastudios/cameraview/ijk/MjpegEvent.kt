/*
 * Plays a network video stream with an IjkMediaPlayer onto the SurfaceTexture of a camera preview,
 * driven by an RtspEngine's lifecycle callbacks. onStartBind captures the preview's SurfaceTexture
 * and reports a fixed size. onStartPreview resumes a kept player or opens a new one, onStopPreview
 * only pauses, and onStopEngine releases the player. openVideo needs both mUri and surfaceTexture,
 * so onStartBind must run before onStartPreview for anything to play. openVideo builds the player
 * through createPlayer, picks an input format from the URI scheme, wires listeners, source and
 * surface, then prepares asynchronously.
 */
package com.otaliastudios.cameraview.ijk

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.net.Uri
import android.view.Surface
import com.otaliastudios.cameraview.LogPlus
import com.otaliastudios.cameraview.engine.RtspEngine
import com.otaliastudios.cameraview.preview.CameraPreview
import com.otaliastudios.cameraview.size.Size
import java.io.IOException
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * mUri is mutable and is read again on every openVideo and createPlayer call, so a new value takes
 * effect the next time a player is opened.
 */
class MjpegEvent(
        val context: Context,
        var mUri: Uri?
) : RtspEngine.RtspEngineListener {
    /**
     * Runs on each construction, before any IjkMediaPlayer is created in createPlayer, so the
     * native libraries are loaded before the player needs them.
     */
    init {
        IjkMediaPlayer.loadLibrariesOnce(null)
        IjkMediaPlayer.native_profileBegin("libproffmpeg.so")
        IjkMediaPlayer.native_profileBegin("libproplayer.so")
        IjkMediaPlayer.native_profileBegin("libprosdl.so")
    }

    var surfaceTexture: SurfaceTexture? = null
    val TAG = this.javaClass.simpleName
    private var mHeaders: Map<String, String>? = null
    protected var mMediaPlayer: IMediaPlayer? = null
    /**
     * Playback is started from this callback only when the player reports a zero width or height.
     * For a stream with known dimensions, nothing here calls start.
     */
    var mPreparedListener = IMediaPlayer.OnPreparedListener { mp ->
        val mVideoWidth = mp.videoWidth
        val mVideoHeight = mp.videoHeight

        if (mVideoWidth == 0 || mVideoHeight == 0) {
            mMediaPlayer?.start()
        }
    }
    /**
     * Returns true to report the error as handled. openVideo also calls it directly when setup
     * throws, passing MEDIA_ERROR_UNKNOWN and 0.
     */
    private val mErrorListener =
        IMediaPlayer.OnErrorListener { mp, framework_err, impl_err ->
            LogPlus.e("$framework_err===$impl_err")
            true
        }
    /**
     * Only logs the known info codes. Any other code matches no branch and is ignored, and the
     * listener returns true in every case.
     */
    private val mInfoListener = IMediaPlayer.OnInfoListener { mp, arg1, arg2 ->
        when (arg1) {
            IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                LogPlus.d(TAG, "MEDIA_INFO_VIDEO_RENDERING_START:")
            }
            IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING -> {
                LogPlus.d(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING:")
            }
            IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED -> {
                LogPlus.d(TAG, "MEDIA_INFO_VIDEO_ROTATION_CHANGED: $arg2")
            }
            IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START -> {
                LogPlus.d(TAG, "MEDIA_INFO_AUDIO_RENDERING_START:")
            }
            IMediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                LogPlus.d(TAG, "MEDIA_INFO_BUFFERING_START:")
            }
            IMediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                LogPlus.d(TAG, "MEDIA_INFO_BUFFERING_END:")
            }
            IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH -> {
                LogPlus.d(TAG, "MEDIA_INFO_NETWORK_BANDWIDTH: $arg2")
            }
            IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING -> {
                LogPlus.d(TAG, "MEDIA_INFO_BAD_INTERLEAVING:")
            }
            IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE -> {
                LogPlus.d(TAG, "MEDIA_INFO_NOT_SEEKABLE:")
            }
            IMediaPlayer.MEDIA_INFO_METADATA_UPDATE -> {
                LogPlus.d(TAG, "MEDIA_INFO_METADATA_UPDATE:")
            }
            IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE -> {
                LogPlus.d(TAG, "MEDIA_INFO_UNSUPPORTED_SUBTITLE:")
            }
            IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT -> {
                LogPlus.d(TAG, "MEDIA_INFO_SUBTITLE_TIMED_OUT:")
            }
        }
        true
    }

    override fun onStartEngine() {}

    /**
     * The cast throws if the preview's output is null or is not a SurfaceTexture. The returned
     * size is fixed and is not read from the stream.
     */
    override fun onStartBind(preview: CameraPreview<*, *>): Size {
        val output: Any? = preview.output
        surfaceTexture = (output as SurfaceTexture)
        return Size(1920, 1088)
    }

    override fun onStartPreview() {
        // A player kept by onStopPreview is reused: a new Surface over the current texture is
        // attached and playback resumes.
        if (mMediaPlayer != null) {
            mMediaPlayer!!.setSurface(Surface(surfaceTexture))
            mMediaPlayer!!.start()
        } else {
            openVideo()
        }
    }

    /**
     * Pausing keeps the player and its prepared state, so the next onStartPreview resumes it
     * instead of reopening the stream.
     */
    override fun onStopPreview() {
        mMediaPlayer?.pause()
    }

    override fun onStopEngine() {
        release()
    }

    private fun openVideo() {
        // Returns without any callback if either is missing, so nothing plays until both are set
        // and onStartPreview is called again.
        if (mUri == null || surfaceTexture == null) {
            return
        }
        // Drops any previous player first, so at most one player is held in mMediaPlayer.
        release()
        try {
            mMediaPlayer = createPlayer()
            val scheme = mUri?.scheme ?: ""

            if (mMediaPlayer is IjkMediaPlayer) {
                (mMediaPlayer as IjkMediaPlayer).apply {
                    if (scheme.equals("rtsp", ignoreCase = true)) {
                        setOption(
                            IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                            "iformat", "rtsp"
                        )

                    } else if (scheme.equals("rtmp", ignoreCase = true)) {
                        setOption(
                            IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                            "iformat", "flv"
                        )

                    } else if (scheme.equals("http", ignoreCase = true) && mUri?.path?.endsWith(".m3u8") == true) {
                        setOption(
                            IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                            "iformat", "hls"
                        )
                    }
                }
            }
            mMediaPlayer?.apply {
                // Listeners are set before prepareAsync, so the prepared and error callbacks for
                // this preparation are not missed.
                setOnPreparedListener(mPreparedListener)
                setOnErrorListener(mErrorListener)
                setOnInfoListener(mInfoListener)

                setDataSource(context, mUri, mHeaders)
                setSurface(Surface(surfaceTexture))
                setAudioStreamType(AudioManager.STREAM_MUSIC)
                setScreenOnWhilePlaying(true)
                // Returns at once. Completion arrives later through mPreparedListener, and
                // failures through mErrorListener.
                prepareAsync()
            }
        } catch (ex: IOException) {
            LogPlus.w("TAG", "Unable to open content: $mUri", ex)
            // Setup failures are reported through the same listener as playback errors. The player
            // may be null here if creating it failed; else it is released, so the next
            // onStartPreview opens the video again.
            mErrorListener.onError(
                mMediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN,
                0
            )
            release()
        } catch (ex: IllegalArgumentException) {
            LogPlus.w("TAG", "Unable to open content: $mUri", ex)
            mErrorListener.onError(
                mMediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN,
                0
            )
            release()
        }
    }

    /**
     * Resets, then releases the native player. Clearing the field makes the next onStartPreview
     * open the video anew, and the call does nothing when no player is held.
     */
    private fun release() {
        mMediaPlayer?.run {
            reset()
            release()
        }
        mMediaPlayer = null
    }

    /**
     * Returns null only when mUri is null, a case openVideo has already excluded.
     */
    private fun createPlayer(): IMediaPlayer? {
        var mediaPlayer: IMediaPlayer? = null
        if (mUri != null) {
            val ijkMediaPlayer = IjkMediaPlayer()
            // A static call, so the debug log level applies to native logging as a whole, not just
            // to this instance.
            IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_DEBUG)

            ijkMediaPlayer.apply {
                // Enables hardware decoding through MediaCodec. Rotation and resolution-change
                // handling by MediaCodec are turned off below.
                setOption(
                    IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "mediacodec",
                    1L
                )
                setOption(
                    IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "mediacodec-auto-rotate",
                    0L
                )
                setOption(
                    IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "mediacodec-handle-resolution-change",
                    0L
                )
                setOption(
                    IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "opensles",
                    0L
                )
                setOption(
                    IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                    "overlay-format",
                    IjkMediaPlayer.SDL_FCC_RV32.toLong()
                )
                // Makes RTSP run its media over TCP instead of UDP.
                setOption(
                    IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                    "rtsp_transport", "tcp"
                )
                // FFmpeg measures analyzeduration in microseconds, so 1000000 allows one second of
                // stream analysis. probesize 204800 limits probing to 200 KiB, which shortens
                // startup.
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1000000L)
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 204800L)
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "auto_convert", 0L)
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1L)
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout", 10L)
                // Together with the nobuffer flag below, this turns off packet buffering before
                // playback to keep latency low.
                setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0L)
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer")
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1L)
            }
            mediaPlayer = ijkMediaPlayer
        }
        return mediaPlayer
    }
}
