package app.dalririx.ui.workspace

/** Sprite sort order. */
internal enum class SpriteSort { NEWEST, NAME }
