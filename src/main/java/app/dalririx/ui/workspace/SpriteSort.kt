package app.dalririx.ui.workspace

/** Sprite sort order. */
private enum class SpriteSort { NEWEST, NAME }
