package app.dalririx.ui.workspace

/** The colour source of a light part. */
sealed class PartColor {
    /** Colour taken from the life entry at [index]. */
    data class Life(val index: Int) : PartColor()
}
