package app.dalririx.ui.workspace

/** Sprite view mode. */
private enum class SpriteView { ALL, PACKS }
