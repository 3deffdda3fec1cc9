/*
 * Writes an MP4 from rendered frames: H.264 video through the platform's MediaCodec encoder,
 * an optional AAC sound track encoded from an AudioFeed, both put into the file by MediaMuxer.
 * The sound is encoded whole when the encoder is built, so a failing sound track is known before
 * the first frame and the video is then written without it.
 */
package app.dalririx.export

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import app.dalririx.core.audio.PcmSource
import app.dalririx.core.i18n.L
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * An [w]×[h] video at [fps] and [bitrate] bits per second into [out], with [audio] as its sound
 * (null: silent). Frames go in with [addFrame]; [finish] completes the file, [abort] drops it.
 */
class Mp4Encoder(
    private val out: File,
    private val w: Int,
    private val h: Int,
    private val fps: Int,
    bitrate: Int,
    audio: AudioFeed?,
) {
    /** True when a sound track was asked for but could not be encoded; the video has none. */
    var audioFailed = false
        private set

    private val muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    private val video = MediaCodec.createEncoderByType(VIDEO)
    private val info = MediaCodec.BufferInfo()
    private var audioFormat: MediaFormat? = null
    /** Encoded AAC frames (data, time, flags), written once the muxer has started. */
    private val audioFrames = ArrayList<Triple<ByteArray, Long, Int>>()
    private var videoTrack = -1
    private var started = false
    private var frames = 0L

    init {
        try {
            val fmt = MediaFormat.createVideoFormat(VIDEO, w, h).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            video.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            video.start()
        } catch (t: Throwable) {
            abort(); throw t
        }
        if (audio != null) {
            runCatching { encodeAudio(audio) }
            if (audioFormat == null) { audioFailed = true; audioFrames.clear() }
        }
    }

    /** Adds one frame of ARGB pixels (w*h, row by row; alpha is ignored). */
    fun addFrame(argb: IntArray) {
        var i = video.dequeueInputBuffer(TIMEOUT)
        var tries = 0
        while (i < 0) {
            drain(false)
            if (++tries > 500) throw IOException(L("the video encoder does not respond", "видеокодер не отвечает"))
            i = video.dequeueInputBuffer(TIMEOUT)
        }
        val image = runCatching { video.getInputImage(i) }.getOrNull()
        if (image != null) {
            val (yp, up, vp) = image.planes
            yuv(argb) { x, y, c, v ->
                val p = when (c) { 0 -> yp; 1 -> up; else -> vp }
                p.buffer.put(y * p.rowStride + x * p.pixelStride, v)
            }
        } else {
            // Planar 4:2:0 (I420) into the plain buffer.
            val b = video.getInputBuffer(i)!!
            val q = w / 2 * (h / 2)
            yuv(argb) { x, y, c, v ->
                b.put(when (c) { 0 -> y * w + x; 1 -> w * h + y * (w / 2) + x; else -> w * h + q + y * (w / 2) + x }, v)
            }
        }
        video.queueInputBuffer(i, 0, w * h * 3 / 2, frames++ * 1_000_000L / fps, 0)
        drain(false)
    }

    /** Ends the video and completes the file. */
    fun finish() {
        try {
            var i = video.dequeueInputBuffer(TIMEOUT)
            var tries = 0
            while (i < 0 && tries++ < 500) { drain(false); i = video.dequeueInputBuffer(TIMEOUT) }
            if (i >= 0) video.queueInputBuffer(i, 0, 0, frames * 1_000_000L / fps, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(true)
            if (!started) throw IOException(L("the video encoder gave no picture", "видеокодер не выдал изображение"))
            video.stop(); video.release()
            muxer.stop(); muxer.release()
        } catch (t: Throwable) {
            abort(); throw t
        }
    }

    /** Stops everything and deletes the unfinished file. */
    fun abort() {
        runCatching { video.stop() }; runCatching { video.release() }
        if (started) runCatching { muxer.stop() }
        runCatching { muxer.release() }
        out.delete()
    }

    /**
     * BT.601 video-range YUV of [argb]: [put] gets (x, y, plane, value) for every luma sample and,
     * at half resolution, the U (plane 1) and V (plane 2) of each 2×2 block's top-left pixel.
     */
    private inline fun yuv(argb: IntArray, put: (Int, Int, Int, Byte) -> Unit) {
        for (y in 0 until h) for (x in 0 until w) {
            val c = argb[y * w + x]
            val r = c shr 16 and 0xFF; val g = c shr 8 and 0xFF; val b = c and 0xFF
            put(x, y, 0, (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte())
            if (x % 2 == 0 && y % 2 == 0) {
                put(x / 2, y / 2, 1, (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte())
                put(x / 2, y / 2, 2, (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte())
            }
        }
    }

    /** Moves the encoder's output into the file; with [end], until the end of the stream. */
    private fun drain(end: Boolean) {
        var idle = 0
        while (true) {
            val o = video.dequeueOutputBuffer(info, if (end) TIMEOUT else 0)
            when {
                o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> start(video.outputFormat)
                o >= 0 -> {
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        if (!started) start(video.outputFormat)
                        muxer.writeSampleData(videoTrack, video.getOutputBuffer(o)!!, info)
                    }
                    video.releaseOutputBuffer(o, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
                !end || ++idle > 500 -> return
            }
        }
    }

    /** Adds the tracks, starts the muxer and writes the sound track held so far. */
    private fun start(videoFormat: MediaFormat) {
        if (started) return
        videoTrack = muxer.addTrack(videoFormat)
        val audioTrack = audioFormat?.let { muxer.addTrack(it) }
        muxer.start()
        started = true
        if (audioTrack != null) {
            val ai = MediaCodec.BufferInfo()
            for ((data, time, flags) in audioFrames) {
                ai.set(0, data.size, time, flags)
                muxer.writeSampleData(audioTrack, ByteBuffer.wrap(data), ai)
            }
        }
        audioFrames.clear()
    }

    /** AAC-LC of the whole [feed] into [audioFrames]; [audioFormat] is set once the encoder tells it. */
    private fun encodeAudio(feed: AudioFeed) {
        val fmt = MediaFormat.createAudioFormat(AUDIO, PcmSource.RATE, 2).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 160_000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
        }
        val codec = MediaCodec.createEncoderByType(AUDIO)
        try {
            codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            val ai = MediaCodec.BufferInfo()
            var offset = 0L
            var inputDone = false
            var idle = 0
            while (idle < 1000) {
                if (!inputDone) {
                    val i = codec.dequeueInputBuffer(TIMEOUT)
                    if (i >= 0) {
                        val b = codec.getInputBuffer(i)!!.apply { clear() }
                        val n = minOf(1024L, feed.totalSamples - offset, b.capacity() / 4L).toInt()
                        val time = offset * 1_000_000L / PcmSource.RATE
                        if (n <= 0) {
                            codec.queueInputBuffer(i, 0, 0, time, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            val s = feed.read(offset, n)
                            b.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(s, 0, minOf(s.size, n * 2))
                            codec.queueInputBuffer(i, 0, n * 4, time, 0)
                            offset += n
                        }
                    }
                }
                val o = codec.dequeueOutputBuffer(ai, TIMEOUT)
                when {
                    o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> audioFormat = codec.outputFormat
                    o >= 0 -> {
                        idle = 0
                        if (ai.size > 0 && ai.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            val b = codec.getOutputBuffer(o)!!
                            b.position(ai.offset); b.limit(ai.offset + ai.size)
                            audioFrames += Triple(ByteArray(ai.size).also { b.get(it) }, ai.presentationTimeUs, ai.flags)
                        }
                        codec.releaseOutputBuffer(o, false)
                        if (ai.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                    }
                    else -> idle++
                }
            }
            throw IOException(L("the sound encoder does not respond", "звуковой кодер не отвечает"))
        } finally {
            runCatching { codec.stop() }
            codec.release()
        }
    }

    companion object {
        private const val VIDEO = MediaFormat.MIMETYPE_VIDEO_AVC
        private const val AUDIO = MediaFormat.MIMETYPE_AUDIO_AAC
        private const val TIMEOUT = 10_000L

        /**
         * The size nearest to [w]×[h], keeping its proportions, that the device's H.264 encoder
         * takes: sides rounded down to its alignment (at least even), and scaled down while the
         * encoder refuses the size.
         */
        fun fitSize(w: Int, h: Int): Pair<Int, Int> {
            val caps = runCatching {
                MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                    .firstOrNull { it.isEncoder && VIDEO in it.supportedTypes }
                    ?.getCapabilitiesForType(VIDEO)?.videoCapabilities
            }.getOrNull()
            val aw = maxOf(2, caps?.widthAlignment ?: 2)
            val ah = maxOf(2, caps?.heightAlignment ?: 2)
            var s = 1.0
            while (true) {
                val fw = maxOf(aw, (w * s).toInt() / aw * aw)
                val fh = maxOf(ah, (h * s).toInt() / ah * ah)
                if (caps == null || caps.isSizeSupported(fw, fh) || (fw == aw && fh == ah)) return fw to fh
                s *= 0.95
            }
        }
    }
}
