/*
 * Three grip kinds, ANCHOR, C1 and C2, carried by Grip.
 */
package app.dalririx.ui.workspace

internal enum class GripKind { ANCHOR, C1, C2 }
