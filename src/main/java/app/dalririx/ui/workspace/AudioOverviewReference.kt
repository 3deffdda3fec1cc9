package app.dalririx.ui.workspace

import app.dalririx.audio.AudioEngine

/** Reference to [AudioEngine.overview] bound to [engine]. */
internal fun audioOverviewReference(engine: AudioEngine) = engine::overview
