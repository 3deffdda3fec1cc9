/*
 * Runs one touch gesture at a time on the gradient bar. A press either selects the stop under the
 * finger or inserts a new stop there, and dragging then moves the selected stop and re-sorts the
 * list. Stops are read from vm.state and written to vm.editor, while vm.selectedStop keeps
 * tracking the dragged stop through each re-sort. On release, paint is applied to the selection
 * only if a stop was added or moved.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged

import app.dalririx.core.editor.Grab
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.GradientKind
import app.dalririx.core.model.GradientStop

/**
 * Le geste de la barre en dégradé : sélection, ajout et déplacement des arrêts
 * en temps réel ; la peinture est appliquée à la sélection au lâcher si un arrêt
 * a été ajouté ou déplacé.
 */
private suspend fun PointerInputScope.gradientBarGesture(
    vm: WorkspaceViewModel, grabber: Grab, inset: Double,
    grabSize: Double, drag: String,
) {
    awaitEachGesture {
        // Passing requireUnconsumed = false accepts the press even if another handler already
        // consumed it.
        val down = awaitFirstDown(requireUnconsumed = false)
        down.consume()
        val w = size.width.toDouble()
        val stops = vm.state.gradientStops
        // dp is the bar position under the press, converted by grabber.barPos from the x
        // coordinate, the bar width and the inset.
        val dp = grabber.barPos(down.position.x, w, inset)
        // Arrêt touché, sinon insertion d'un nouvel arrêt à la position du doigt.
        val hit = grabber.stopAt(stops.map { it.pos }, down.position.x, w, inset, grabSize, vm.selectedStop)
        var idx = hit
        if (idx == null) {
            val gr = Gradient(GradientKind.LINEAR, stops)
            // The new stop takes the color the current gradient already has at dp.
            val inserted = (stops + GradientStop(dp, gr.colorAt(dp))).sortedBy { it.pos }
            vm.editor.gradientStops = inserted
            // The inserted stop is found again by its position, and the first match wins if
            // another stop shares dp.
            idx = inserted.indexOfFirst { it.pos == dp }
        }
        vm.selectedStop = idx
        // A fresh insert counts as a change, so releasing without dragging still applies paint.
        var moved = hit == null // l'arrêt vient d'être ajouté
        while (true) {
            val event = awaitPointerEvent()
            // If the tracked pointer is missing from an event, the loop ends without consuming
            // anything.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (change.pressed) {
                if (change.positionChanged()) {
                    change.consume()
                    val newPos = grabber.barPos(change.position.x, w, inset)
                    val cur = vm.state.gradientStops.toMutableList()
                    // The clamp keeps the index inside the list; with 3 stops and selectedStop 5,
                    // the stop at index 2 is moved.
                    val si = vm.selectedStop.coerceIn(0, cur.lastIndex)
                    val col = cur[si].color
                    cur[si] = cur[si].copy(pos = newPos)
                    // Retrouve l'arrêt déplacé après le tri (même position, même couleur).
                    val sorted = cur.sortedBy { it.pos }
                    vm.editor.gradientStops = sorted
                    // Matching both position and color picks the moved stop among the sorted ones,
                    // and no match falls back to index 0.
                    vm.selectedStop = sorted.indexOfFirst { it.pos == newPos && it.color == col }
                        .coerceAtLeast(0)
                    moved = true
                }
            } else {
                change.consume()
                break
            }
        }
        // The drag value is handed unchanged to applyPaintToSelection.
        if (moved) vm.applyPaintToSelection(drag)
    }
}
