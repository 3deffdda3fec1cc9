/*
 * Handles one pointer gesture on a color bar of gradient stops. The press picks the stop under the
 * pointer through grab.stopAt, or else inserts a new stop at that bar position. Each later move
 * sets the selected stop to the new bar position and re-sorts the list by position. Every change
 * reaches onChange with one id for the whole gesture, and the new index reaches onSelect.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import app.dalririx.core.editor.Grab
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.GradientKind
import app.dalririx.core.model.GradientStop

// Один жест на полосе цвета: нажатие выбирает или добавляет точку, перетаскивание двигает выбранную.
@Suppress("LocalVariableName")
internal suspend fun AwaitPointerEventScope.lifeColorBarDrag(
    grab: Grab, inset: Double, grabSize: Double, onChange: (List<GradientStop>, String) -> Unit, onSelect: (Int) -> Unit,
    cur: State<List<GradientStop>>, sel: State<Int>,
) {
    val down = awaitFirstDown(requireUnconsumed = false); down.consume()
    val w = size.width.toDouble()
    // The id is built once per gesture, so every onChange call of one press-and-drag carries the
    // same id.
    val gid = "partcol-${System.nanoTime()}"
    var list = cur.value
    // Поймали существующую — выбираем её, иначе добавляем новую ровно в точке нажатия.
    val hit = grab.stopAt(list.map { it.pos }, down.position.x, w, inset, grabSize, sel.value)
    var selected: Int = hit ?: run {
        val p = grab.barPos(down.position.x, w, inset)
        // The new stop takes the color that the current stops already give at p, read through a
        // linear gradient.
        val st = GradientStop(p, Gradient(GradientKind.LINEAR, list).colorAt(p))
        list = (list + st).sortedBy { it.pos }
        onChange(list, gid)
        // The list was just sorted, so the new stop is found again by its position; if another
        // stop has the same position, the first match wins.
        list.indexOfFirst { it.pos == p }
    }
    onSelect(selected)
    while (true) {
        val ev = awaitPointerEvent()
        // When the first pressed pointer is missing from an event, the loop stops without a final
        // consume.
        val c = ev.changes.firstOrNull { it.id == down.id } ?: break
        if (c.pressed) {
            if (c.positionChanged()) {
                c.consume()
                val p = grab.barPos(c.position.x, w, inset)
                // The color is kept before the re-sort, because the stop's index may change when
                // it passes a neighbour.
                val follow = list[selected].color
                list = list.toMutableList().also {
                    it[selected] = it[selected].copy(pos = p)
                }.sortedBy { it.pos }
                // После сортировки находим перемещённую точку заново по позиции и цвету.
                selected = list.indexOfFirst { it.pos == p && it.color == follow }.coerceAtLeast(0)
                onSelect(selected)
                onChange(list, gid)
            }
        } else { c.consume(); break }
    }
}
