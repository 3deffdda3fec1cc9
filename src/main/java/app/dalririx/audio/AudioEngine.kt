/*
 * Plays a scene's audio timeline and short scrub previews through Android AudioTrack output, using
 * PCM that is decoded once per clip and cached on disk. A clip has to go through load before it
 * can be heard, because load fills the maps that clips and the mixer read through lengthOf and
 * pcm. play starts a writer thread that mixes fixed blocks from a cursor until stop clears the
 * shared playing reference. release tears down both tracks.
 */
package app.dalririx.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import app.dalririx.core.audio.AudioMix
import app.dalririx.core.audio.PcmSource
import app.dalririx.core.model.Scene
import java.io.File

/**
 * Decoded-at-import, mixed-at-playback audio. Decodes are cached as raw
 * stereo PCM on disk and the timeline mix is recomputed per block
 * ([AudioMix]).
 *
 * Playback streams blocks to an [AudioTrack] in stream mode from a daemon
 * thread. Scrubbing writes a short snippet to a second, static-mode track
 * and only runs while playback is stopped. Scrub calls are throttled.
 */
class AudioEngine(private val cacheDir: File) {
    /**
     * Holds decoded sources by clip id; written only under the instance lock.
     */
    private val pcm = HashMap<String, PcmSource>()
    private val overviews = HashMap<String, ByteArray>()
    /**
     * Ids whose decode threw, kept so later loads return null without retrying.
     */
    private val failed = HashSet<String>()

    @Synchronized fun pcm(id: String): PcmSource? = pcm[id]
    @Synchronized fun overview(id: String): ByteArray? = overviews[id]
    /**
     * Counts failed ids too, so load returns pcm(id), which is null, for a clip that failed
     * before.
     */
    @Synchronized fun has(id: String): Boolean = pcm.containsKey(id) || id in failed

    /**
     * Decode + map one clip's source audio and cache its overview. A stable
     * file under `cacheDir/pcm` so a restart skips the decode.
     */
    fun load(id: String, bytes: ByteArray, onProgress: (Float) -> Unit = {}): PcmSource? {
        if (has(id)) return pcm(id)
        return runCatching {
            val dir = File(cacheDir, "pcm").apply { mkdirs() }
            // Cheap content key sampled from the bytes.
            var h = bytes.size.toLong()
            // The hash reads about 65536 bytes at most. For 1,000,000 bytes, step is 15 and about
            // 66,667 bytes are read. Inputs of up to 65536 bytes are read whole.
            var i = 0; val step = maxOf(1, bytes.size / 65536)
            while (i < bytes.size) { h = h * 31 + bytes[i]; i += step }
            val out = File(dir, "${java.lang.Long.toHexString(h)}.pcm")
            // A missing or zero-length file is decoded again. An existing cache file is reused,
            // even by other ids with the same key.
            if (!out.exists() || out.length() == 0L) {
                AudioDecoder.decodeTo(bytes, out, onProgress)
            }
            val src = AudioDecoder.map(out)
            val env = AudioMix.overview(src)
            // Both maps are set together so that whenever pcm(id) returns a source, overview(id)
            // has its envelope.
            synchronized(this) { pcm[id] = src; overviews[id] = env }
            src
        }.getOrElse {
            synchronized(this) { failed += id }
            null
        }
    }

    /** Decoded length in frames, or null if not decoded. */
    private fun lengthOf(id: String): Long? = pcm(id)?.frames?.toLong()

    /**
     * Clips whose audio is not decoded get a null length from lengthOf.
     */
    fun clips(scene: Scene, fps: Int): List<AudioMix.Clip> = AudioMix.clips(scene, fps, ::lengthOf)

    private fun newTrack(mode: Int, bytes: Int): AudioTrack =
        AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(PcmSource.RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build(),
            )
            .setTransferMode(mode)
            .setBufferSizeInBytes(bytes)
            .build()

    @Volatile private var playing: AudioTrack? = null
    private var thread: Thread? = null
    @Volatile private var startSample: Long = 0

    /** Play the timeline from `frame`; false when there's nothing to play
     *  or the output track can't be created. */
    fun play(scene: Scene, fps: Int, frame: Int): Boolean {
        stop()
        val sources = clips(scene, fps)
        if (sources.isEmpty()) return false
        // Converts a video frame to a 44.1 kHz sample index, e.g. frame 30 at 24 fps gives
        // 30*44100/24 = 55125.
        val start = frame.toLong() * PcmSource.RATE / fps
        val min = AudioTrack.getMinBufferSize(
            PcmSource.RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // The buffer size is at least 16384 bytes, or the platform minimum if that is larger.
        val track = runCatching { newTrack(AudioTrack.MODE_STREAM, maxOf(min, 16384)) }.getOrElse { return false }
        startSample = start
        playing = track
        track.play()
        thread = Thread {
            var cursor = start
            val block = 2048
            // The loop ends when stop clears playing or a newer play replaces it, so an old thread
            // never writes after its track is dropped.
            while (playing === track) {
                val mix = AudioMix.mix(sources, ::pcm, cursor, block)
                val shorts = AudioMix.toShorts(mix)
                // A negative write result is an error code, and it ends the thread.
                if (track.write(shorts, 0, shorts.size) < 0) break
                cursor += block
            }
        }.apply { isDaemon = true }.also { it.start() }
        return true
    }

    /** Frames played by the current output track, or 0 when stopped. */
    fun playedSamples(): Long =
        playing?.let { it.playbackHeadPosition.toLong() and 0xFFFFFFFFL } ?: 0L

    fun stop() {
        val t = playing ?: return
        // Clearing playing first makes the writer loop exit before the track is released.
        playing = null
        runCatching { t.pause(); t.flush(); t.stop() }
        // The join waits at most 200 ms, so a blocked write cannot hang stop.
        runCatching { thread?.join(200) }
        t.release()
        thread = null
    }

    private var scrubTrack: AudioTrack? = null
    private var lastScrub = 0L

    /**
     * Short scrub blip. Uses a dedicated second AudioTrack (static mode) so we
     * don't touch the output track; skipped when the snippet is silent.
     */
    fun scrub(scene: Scene, fps: Int, frame: Int) {
        // Scrubbing is ignored while the streaming track plays.
        if (playing != null) return
        val now = System.nanoTime()
        // 30_000_000 ns is 30 ms, so scrub plays at most about 33 snippets a second.
        if (now - lastScrub < 30_000_000) return
        lastScrub = now
        val sources = clips(scene, fps)
        if (sources.isEmpty()) return

        // At 24 fps, 44100/24 = 1837, so the 2646-sample floor applies. At 10 fps the block is
        // 4410.
        val block = maxOf(PcmSource.RATE / fps, 2646)
        val mix = AudioMix.mix(sources, ::pcm, frame.toLong() * PcmSource.RATE / fps, block)
        val shorts = AudioMix.toShorts(mix)
        val any = shorts.any { it != 0.toShort() }
        if (!any) return

        runCatching {
            // A new scrub stops and frees the previous snippet's track before it builds a new one.
            scrubTrack?.let { old -> runCatching { old.stop() }; old.release() }
            // The static buffer is sized in bytes, two per 16-bit sample.
            val fresh = newTrack(AudioTrack.MODE_STATIC, shorts.size * 2)
            fresh.write(shorts, 0, shorts.size)
            fresh.play()
            scrubTrack = fresh
        }
    }

    fun release() {
        stop()
        scrubTrack?.let { track -> runCatching { track.stop() }; track.release() }
        scrubTrack = null
    }
}
