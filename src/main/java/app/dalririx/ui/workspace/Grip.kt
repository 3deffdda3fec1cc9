/*
 * Data class pairing a GripKind with an index, compared by both fields.
 */
package app.dalririx.ui.workspace

internal data class Grip(val kind: GripKind, val index: Int)
