package app.dalririx.ui.workspace

/** Sprite view mode. */
internal enum class SpriteView { ALL, PACKS }
