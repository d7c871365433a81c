/*
 * Plays a stream or local file with IjkMediaPlayer into the camera preview's SurfaceTexture,
 * driven by the RtspEngine lifecycle callbacks. onStartBind has to run first to capture the
 * texture. onStartPreview then either opens a player through openVideo or resumes the existing
 * one, and onStopPreview only pauses it. openVideo builds a configured player with createPlayer,
 * chooses a data source from the URI scheme and prepares it asynchronously. The prepared listener
 * reports the real video size through onPreparedCallback and starts playback. onStopEngine and
 * caught open failures go through release, which clears mMediaPlayer so that the next preview
 * start builds a new player.
 */
package com.otaliastudios.cameraview.ijk

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.Surface
import com.otaliastudios.cameraview.LogPlus
import com.otaliastudios.cameraview.engine.RtspEngine
import com.otaliastudios.cameraview.preview.CameraPreview
import com.otaliastudios.cameraview.size.Size
import java.io.File
import java.io.IOException
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import tv.danmaku.ijk.media.player.misc.IMediaDataSource

/**
 * mUri is mutable and is read only when openVideo runs, so a new URI takes effect at the next
 * onStartPreview that finds no player.
 */
class RtspEvent(val context: Context, var mUri: Uri?) : RtspEngine.RtspEngineListener {

    /**
     * Set by onStartBind. Every Surface handed to the player wraps this texture, and openVideo
     * does nothing while it is null.
     */
    var surfaceTexture: SurfaceTexture? = null

    /**
     * Holds at most one player. It is null before the first open and after release, which is the
     * state onStartPreview checks to decide between opening and resuming.
     */
    var mMediaPlayer: IjkMediaPlayer? = null

    private var mHeaders: Map<String, String>? = null

    val TAG: String = javaClass.simpleName

    /**
     * Receives the decoded stream's width and height once preparation finishes. This can differ
     * from the fixed size returned by onStartBind.
     */
    var onPreparedCallback: ((size: Size) -> Unit)? = null

    init {
        //ijk
        IjkMediaPlayer.loadLibrariesOnce(null)
        IjkMediaPlayer.native_profileBegin("libijkplayer.so")
        LogPlus.e("我来了吗?")
    }

    override fun onStartEngine() {

    }

    override fun onStartBind(preview: CameraPreview<*, *>): Size {
        val output = preview.output
        // The unchecked cast throws ClassCastException if the preview output is not a
        // SurfaceTexture.
        surfaceTexture = output as SurfaceTexture
        // The same size is returned whatever the preview is. The stream's actual dimensions only
        // become known later, in mPreparedListener.
        return Size(1920, 1088)
    }

    /**
     * onStopPreview only pauses, so an existing player is kept, given a new Surface for the
     * current texture and started again.
     */
    override fun onStartPreview() {
        if (mMediaPlayer != null) {
            mMediaPlayer!!.setSurface(Surface(surfaceTexture))
            mMediaPlayer!!.start()
        } else {
            openVideo()
        }
    }

    /**
     * Pausing keeps the player and its prepared state, so onStartPreview can resume without
     * reopening the source.
     */
    override fun onStopPreview() {
        mMediaPlayer?.pause()
    }

    /**
     * Ends the engine by fully releasing the player. A later onStartPreview then opens the video
     * from scratch.
     */
    override fun onStopEngine() {
        release()
    }

    /**
     * Called by the player after prepareAsync in openVideo completes. Playback starts here rather
     * than when the player is created.
     */
    var mPreparedListener = IMediaPlayer.OnPreparedListener { mp ->
        val videoWidth = mp.getVideoWidth()
        val videoHeight = mp.getVideoHeight()

        // The callback fires before the size check below, so listeners may receive a 0x0 size.
        onPreparedCallback?.invoke(Size(mp.getVideoWidth(), videoHeight))

        // Playback starts when at least one dimension is nonzero. For example, 1280x720 starts
        // playing, while 0x0 leaves the player prepared but not started.
        if (videoWidth != 0 || videoHeight != 0) {
            mMediaPlayer?.start()
        }
    }

    /**
     * Only logs what and extra. Returning true reports the error as handled to the player.
     */
    private val mErrorListener = IMediaPlayer.OnErrorListener { mp, what, extra ->
        LogPlus.e("$what===$extra")
        return@OnErrorListener true
    }

    /**
     * Every info event is logged raw first. Known codes get an extra tagged debug line, and
     * unknown codes fall through the when with no branch.
     */
    private val mInfoListener = IMediaPlayer.OnInfoListener { iMediaPlayer, what, extra ->
        LogPlus.w("$what===$extra")


        when (what) {
            IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> LogPlus.d(
                TAG,
                "MEDIA_INFO_VIDEO_RENDERING_START:"
            )
            IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING -> LogPlus.d(
                TAG,
                "MEDIA_INFO_VIDEO_TRACK_LAGGING:"
            )
            IMediaPlayer.MEDIA_INFO_BUFFERING_START -> LogPlus.d(TAG, "MEDIA_INFO_BUFFERING_START:")
            IMediaPlayer.MEDIA_INFO_BUFFERING_END -> LogPlus.d(TAG, "MEDIA_INFO_BUFFERING_END:")
            IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH -> LogPlus.d(
                TAG,
                "MEDIA_INFO_NETWORK_BANDWIDTH: $extra"
            )
            IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING -> LogPlus.d(
                TAG,
                "MEDIA_INFO_BAD_INTERLEAVING:"
            )
            IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE -> LogPlus.d(TAG, "MEDIA_INFO_NOT_SEEKABLE:")
            IMediaPlayer.MEDIA_INFO_METADATA_UPDATE -> LogPlus.d(TAG, "MEDIA_INFO_METADATA_UPDATE:")
            IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE -> LogPlus.d(
                TAG,
                "MEDIA_INFO_UNSUPPORTED_SUBTITLE:"
            )
            IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT -> LogPlus.d(
                TAG,
                "MEDIA_INFO_SUBTITLE_TIMED_OUT:"
            )
            IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED -> LogPlus.d(
                TAG,
                "MEDIA_INFO_VIDEO_ROTATION_CHANGED: $extra"
            )
            IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START -> LogPlus.d(
                TAG,
                "MEDIA_INFO_AUDIO_RENDERING_START:"
            )
        }
        return@OnInfoListener true
    }


    /**
     * Logs whether the player is playing together with the buffered percentage on each update.
     */
    private val mBufferingUpdateListener =
        IMediaPlayer.OnBufferingUpdateListener { mp, percent ->
            LogPlus.e(mp.isPlaying.toString() + "==>" + percent)
        }

    /**
     * A no-op until both a URI and a texture exist, so calling it early is harmless and
     * onStartPreview can simply try again later.
     */
    private fun openVideo() {
        if (mUri == null || surfaceTexture == null) {
            // not ready for playback just yet
            return
        }
        // Drops any previous player first so that only one instance owns the texture.
        release()
        try {
            mMediaPlayer = createPlayer()
            // A URI with no scheme becomes an empty string, which the check below treats like a
            // file path.
            val scheme: String = mUri?.scheme ?: ""
            mMediaPlayer?.setOnPreparedListener(mPreparedListener)
            mMediaPlayer?.setOnErrorListener(mErrorListener)
            mMediaPlayer?.setOnInfoListener(mInfoListener)
            mMediaPlayer?.setOnBufferingUpdateListener(mBufferingUpdateListener)

            // On API 23 and above, an empty or "file" scheme is read through FileMediaDataSource
            // built on the URI path. Any other scheme, such as rtsp, or any URI on older versions,
            // goes through the context-based setDataSource.
            when {Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (TextUtils.isEmpty(scheme) || scheme.equals(
                "file", ignoreCase = true
            )) -> {
            // local paths are read through a file data source
            val dataSource: IMediaDataSource = FileMediaDataSource(
                File(
                    mUri?.path
                )
            )
            mMediaPlayer?.setDataSource(dataSource)
        }
        else -> {
            // mHeaders is passed along unchanged with the URI.
            mMediaPlayer?.setDataSource(context, mUri, mHeaders)
        }
        }
            // The surface, audio stream type and screen-on flag are set before prepareAsync. The
            // result arrives later through mPreparedListener, or through mErrorListener on
            // failure.
            mMediaPlayer?.setSurface(Surface(surfaceTexture))
            mMediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mMediaPlayer?.setScreenOnWhilePlaying(true)
            mMediaPlayer?.prepareAsync()
        } catch (ex: IOException) {
            LogPlus.w("TAG", "Unable to open content: $mUri", ex)
            // Open failures go through the same listener as player errors. mMediaPlayer may
            // already be non-null at this point; it is then released, so the next
            // onStartPreview opens the video again.
            mErrorListener.onError(mMediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
            release()
            return
        } catch (ex: IllegalArgumentException) {
            LogPlus.w("TAG", "Unable to open content: $mUri", ex)
            mErrorListener.onError(mMediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
            release()
            return
        }
    }

    /*
 * release the media player in any state
 */
    private fun release() {
        mMediaPlayer?.reset()
        mMediaPlayer?.release()
        mMediaPlayer = null
    }

    private fun createPlayer(): IjkMediaPlayer? {
        val mediaPlayer: IjkMediaPlayer?
        if (mUri == null) {
            return null
        } else {
            mediaPlayer = IjkMediaPlayer()

            IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_INFO)//这里修改为DEBUG 打印更多日志
        }
        // All options are applied here, before openVideo sets the data source and calls
        // prepareAsync, so they are in place when preparation begins.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
        mediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_PLAYER,
            "overlay-format",
            IjkMediaPlayer.SDL_FCC_RV32
        );
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1);  // 无限读

        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "is_live", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "rtsp_transport", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);  // 加速解码 不影响解码进度条
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);//进入缓冲模式
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "playback", 1);

        //过检测
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 100);//默认50 * 1024,  这里设置为100，减少预读数据。但不应该太小，消耗CPU过多。
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 100);
        mediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_FORMAT,
            "http-detect-range-support",
            0
        );

        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 8);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 0);  // 默认为 0

        mediaPlayer.setOption(
            IjkMediaPlayer.OPT_CATEGORY_FORMAT,
            "analyzemaxduration",
            100L
        )
        // 每处理一个 packet 之后刷新 io 上下文
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1L)
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer")

        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 30L)

        // 包缓冲大小，包缓冲节点功能才打开
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "max-buffer-size", 2048L)


        // The player is returned with options set but no listeners, data source or surface
        // attached. openVideo adds those in that order.
        return mediaPlayer
    }


}
