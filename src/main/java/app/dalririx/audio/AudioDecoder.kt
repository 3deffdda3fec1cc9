/*
 * Decodes the first audio track of an in-memory file with MediaCodec, turns each output buffer
 * (16-bit or float PCM) into shorts, runs them through a Resampler built from the current output
 * format, and streams little-endian 16-bit samples into a ".part" file that is renamed onto the
 * target only after decoding ends. map reads such a file back through a read-only memory mapping.
 */
package app.dalririx.audio

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaDataSource
import android.media.MediaExtractor
import android.media.MediaFormat
import app.dalririx.core.audio.Resampler
import app.dalririx.core.i18n.L
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * 音声ファイルを MediaExtractor+MediaCodec でデコードし、[Resampler] を通した
 * リトルエンディアン 16bit PCM として [out] に保存する。
 */
object AudioDecoder {

    /**
     * The mapping stays usable after the RandomAccessFile is closed, and its little-endian order
     * matches what decodeTo writes.
     */
    fun map(f: File): MappedPcm {
        return RandomAccessFile(f, "r").use { raf ->
            val mb = raf.channel.map(FileChannel.MapMode.READ_ONLY, 0, raf.length())
                .order(ByteOrder.LITTLE_ENDIAN)
            MappedPcm(mb.asShortBuffer())
        }
    }

    /**
     * @param onProgress 進捗コールバック 0.0〜1.0
     */
    fun decodeTo(bytes: ByteArray, out: File, onProgress: (Float) -> Unit = {}) {
        val extractor = MediaExtractor()
        // The outer finally always deletes this file, so a failed decode leaves nothing at out;
        // after a successful rename the delete finds no file.
        val tmp = File(out.path + ".part")
        try {
            extractor.setDataSource(Bytes(bytes))
            // 最初の音声トラックを選ぶ
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: error(L("the file has no audio", "в файле нет звука"))
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            // A duration of 0 turns off progress reporting below.
            val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) {
                format.getLong(MediaFormat.KEY_DURATION)
            } else {
                0L
            }
            val mc = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            // A codec that fails to configure or start is released before the error goes on.
            runCatching { mc.configure(format, null, null, 0); mc.start() }.onFailure { mc.release(); throw it }
            // These are only provisional; an output format change replaces them before the
            // resampler is built.
            var srIn = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var chIn = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val info = MediaCodec.BufferInfo()
            // ss grows when a buffer holds more samples than it can take; chunk holds 65536 bytes,
            // which is 32768 shorts per write.
            var ss = ShortArray(16384)
            val chunk = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN)

            // The codec is also stopped and released when the part file cannot be created.
            val part = runCatching { FileOutputStream(tmp) }.onFailure { runCatching { mc.stop() }; mc.release() }.getOrThrow()
            BufferedOutputStream(part, 65536).use { fos ->
                var guard = 0
                var outputDone = false
                var inputDone = false
                var floatOut = false
                var resampler: Resampler? = null
                try {
                    // The guard caps the loop at 5,000,000 passes; if it is reached, the loop just
                    // ends and whatever was written is kept.
                    while (!outputDone && guard++ < 5_000_000) {
                        if (!inputDone) {
                            // Both dequeue calls wait at most 2,000 µs, so the loop keeps
                            // switching between feeding input and draining output.
                            val ii = mc.dequeueInputBuffer(2_000)
                            if (ii >= 0) {
                                val ib = mc.getInputBuffer(ii)!!
                                val n = extractor.readSampleData(ib, 0)
                                // A negative size means no samples are left: an empty buffer
                                // flagged end-of-stream is queued once, and inputDone stops any
                                // further input.
                                if (n < 0) {
                                    mc.queueInputBuffer(ii, 0, 0, 0,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    inputDone = true
                                } else {
                                    mc.queueInputBuffer(ii, 0, n, extractor.sampleTime, 0)
                                    if (durationUs > 0) {
                                        // For example, a sample time of 1,500,000 µs in a
                                        // 3,000,000 µs track reports 0.5.
                                        onProgress(
                                            (extractor.sampleTime.toFloat() / durationUs)
                                                .coerceIn(0f, 1f),
                                        )
                                    }
                                    extractor.advance()
                                }
                            }
                        }
                        val oi = mc.dequeueOutputBuffer(info, 2_000)
                        when {
                            oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                                val fmt = mc.outputFormat
                                srIn = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                                chIn = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                                floatOut = fmt.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                                    fmt.getInteger(MediaFormat.KEY_PCM_ENCODING) ==
                                    AudioFormat.ENCODING_PCM_FLOAT
                                // Dropping the resampler makes the next output buffer create one
                                // with the new rate and channel count.
                                resampler = null
                            }
                            oi >= 0 -> {
                                // The codec writes PCM in platform byte order; position and limit
                                // restrict reading to the valid bytes of this buffer.
                                val ob = mc.getOutputBuffer(oi)!!.order(ByteOrder.nativeOrder())
                                ob.position(info.offset); ob.limit(info.offset + info.size)
                                // n counts samples across all channels: for example, 8192 bytes
                                // give 2048 float samples or 4096 16-bit samples.
                                val n = if (floatOut) info.size / 4 else info.size / 2
                                if (ss.size < n) ss = ShortArray(n)
                                if (floatOut) {
                                    val fb = ob.asFloatBuffer()
                                    for (i in 0 until n) {
                                        val v = fb.get().coerceIn(-1f, 1f)
                                        // A float is clamped to ±1 and scaled, so 0.5 becomes
                                        // 16383.
                                        ss[i] = (v * 32767f).toInt().toShort()
                                    }
                                } else {
                                    ob.asShortBuffer().get(ss, 0, n)
                                }
                                // The buffer can go back to the codec here because its samples
                                // have already been copied into ss.
                                mc.releaseOutputBuffer(oi, false)
                                if (resampler == null) resampler = Resampler(srIn, chIn)
                                // Only the first n entries of ss are valid, which is why n is
                                // passed to feed.
                                if (n > 0) writeSamples(chunk, fos, resampler.feed(ss, n))
                                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0)
                                    outputDone = true
                            }
                        }
                    }
                } finally {
                    // 成功時も例外時もコーデックを解放する（stop の失敗は無視）
                    runCatching { mc.stop() }
                    mc.release()
                }
            }
            // If the rename fails, out is deleted and the rename is tried once more.
            if (!tmp.renameTo(out)) { out.delete(); tmp.renameTo(out) }
        } finally {
            extractor.release()
            tmp.delete()
        }
    }

    /**
     * Writes the shorts in pieces as large as the chunk allows; for example, 40,000 samples go out
     * as 32,768 and then 7,232, little-endian through the chunk's order.
     */
    private fun writeSamples(
        chunk: ByteBuffer,
        fos: BufferedOutputStream,
        ss: ShortArray,
    ) {
        var i = 0
        while (i < ss.size) {
            chunk.clear()
            val count = minOf(ss.size - i, chunk.capacity() / 2)
            chunk.asShortBuffer().put(ss, i, count)
            fos.write(chunk.array(), 0, count * 2)
            i += count
        }
    }

    /** バイト列の MediaDataSource（ファイル不要でデコード） */
    private class Bytes(val b: ByteArray) : MediaDataSource() {
        override fun readAt(pos: Long, buf: ByteArray, off: Int, size: Int): Int {
            // Returning -1 at or past the end tells the extractor there is no more data; n is
            // clamped to the bytes left after pos.
            if (pos >= b.size) return -1
            val n = minOf(size.toLong(), b.size - pos).toInt()
            System.arraycopy(b, pos.toInt(), buf, off, n)
            return n
        }
        override fun getSize() = b.size.toLong()
        override fun close() {}
    }
}
