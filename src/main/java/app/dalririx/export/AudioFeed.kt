/*
 * The sound track of a video export, pulled in blocks by the encoder.
 */
package app.dalririx.export

/**
 * [totalSamples] stereo frames at 44100 Hz; [read] gives [frames] of them from [offset] as
 * interleaved 16-bit samples.
 */
class AudioFeed(val totalSamples: Long, val read: (offset: Long, frames: Int) -> ShortArray)
