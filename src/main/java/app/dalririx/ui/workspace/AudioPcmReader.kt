/*
 * Adapts the audio engine's pcm lookup into a plain function from sound name to an optional PCM
 * source.
 */
package app.dalririx.ui.workspace

import app.dalririx.audio.AudioEngine
import app.dalririx.core.audio.PcmSource

// Reads the PCM source of a sound from the audio engine.
internal class AudioPcmReader(private val engine: AudioEngine) : (String) -> PcmSource? {
    override fun invoke(name: String): PcmSource? = engine.pcm(name)
}
