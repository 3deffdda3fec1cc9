/*
 * Builds vertical scroll columns whose ScrollState comes from the workspace view model by string
 * key, with a custom scrollbar on the right edge, plus a tap-to-expand help row. MaybeScrollColumn
 * picks between a plain Column and ScrollColumn. ScrollColumn scrolls its content with that state
 * and reserves a strip on the right for ScrollGrip, which overlays the strip, reads the same state
 * to place its thumb and writes to it on drag or tap. Explain stands apart.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalririx.ui.icons.AnixIcons
import app.dalririx.ui.theme.Ui

/** Column that only scrolls when [scroll] is true; otherwise it is a plain
 *  column, which (unlike an unbounded scroll column) can host a weighted child. */
@Composable
fun MaybeScrollColumn(
    vm: WorkspaceViewModel,
    scroll: Boolean,
    key: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // When scroll is false, vm and key are not used and no ScrollState is looked up.
    if (scroll) ScrollColumn(vm, key, content = content)
    else Column(content = content)
}

/**
 * Serves both as the content's right padding and as the grip's width, so the thumb never covers
 * content.
 */
private val GRIP_W = 16.dp

/** Scrolling column with a draggable grip on its right edge. */
@Composable
fun ScrollColumn(
    vm: WorkspaceViewModel,
    key: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Taken from vm for this key rather than remembered here, so the position follows whatever
    // state vm returns for the key.
    val s = vm.scrollOf(key)
    Box(modifier) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(s)
                .padding(end = GRIP_W),   // room for the drag handle
        ) { content() }
        // matchParentSize lets the overlay take the Box's size, which the content Column sets,
        // without changing that size.
        ScrollGrip(s, Modifier.matchParentSize())
    }
}

/** Thin vertical drag handle on the right edge showing scroll position+range. */
@Composable
private fun ScrollGrip(s: ScrollState, modifier: Modifier) {
    // Stays 0 until the first measure, and nothing is drawn while it is 0.
    var trackH by remember { mutableIntStateOf(0) }   // measured grip column height (px)
    val d = LocalDensity.current
    Box(modifier.onSizeChanged { trackH = it.height }) {
        // A maxValue of 0 means the content fits, so no thumb is shown.
        if (s.maxValue > 0 && trackH > 0) {
            val total = trackH + s.maxValue
            // The thumb takes the visible share of the full content height. With trackH 400 and
            // maxValue 600, total is 1000 and the thumb is 160px. It is held between 36dp and the
            // track height.
            val thumbH = (trackH.toFloat() * trackH / total)
                .coerceIn(with(d) { 36.dp.toPx() }, trackH.toFloat())
            // The distance the thumb's top can move. The 1px floor keeps the divisions below from
            // dividing by zero when the thumb fills the track.
            val travel = (trackH - thumbH).coerceAtLeast(1f)
            // Maps the scroll fraction onto travel. With value 300 of 600 and travel 240, the
            // thumb sits at 120px.
            val thumbYPx = s.value * travel / s.maxValue

            // A full-height strip, GRIP_W wide, on the right edge. It receives the drag and tap
            // input.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .width(GRIP_W)
                    .fillMaxHeight()
                    // drag the thumb → scroll proportionally to the track; travel in the keys
                    // restarts the handler when the content's height changes
                    .pointerInput(s, travel) {
                        detectVerticalDragGestures { change, drag ->
                            change.consume()
                            // Scales thumb pixels to content pixels. With maxValue 600 and travel
                            // 240, a 1px drag scrolls 2.5px.
                            s.dispatchRawDelta(drag * s.maxValue / travel)
                        }
                    }
                    // tap the track → jump thumb to that spot
                    .pointerInput(s, thumbH, travel) {
                        // Centers the thumb on the tap point. A tap at y 200 with thumbH 160 gives
                        // a target of 120/240 × 600 = 300. The current value is subtracted because
                        // dispatchRawDelta takes a delta, not a position.
                        detectTapGestures { off ->
                            s.dispatchRawDelta((off.y - thumbH / 2) / travel * s.maxValue - s.value)
                        }
                    },
            ) {
                // visible thumb
                Box(
                    Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = with(d) { thumbYPx.toDp() })
                        .padding(vertical = 2.dp)
                        .width(5.dp)
                        .height(with(d) { thumbH.toDp() } - 4.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Ui.muted.copy(alpha = 0.55f)),
                )
            }
        }
    }
}

// ── "?" explainer ───────────────────────────────────────────────────────────
// The description starts as a single clipped line, and the WHOLE row is tappable
// to expand & show the full text. Tap again to collapse. The expand state is
// saveable and keyed on the text.

@Composable
fun Explain(text: String, modifier: Modifier = Modifier) {
    // Keyed on text, so a new text starts collapsed. Saveable, so the state survives recreation.
    var expanded by rememberSaveable(text) { mutableStateOf(false) }

    Row(
        modifier
            .clip(RoundedCornerShape(6.dp))
            .clickable { expanded = !expanded }
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon is decorative, so it has no content description.
        Icon(
            AnixIcons.help, null,
            Modifier.padding(top = 1.dp).size(13.dp),
            tint = Ui.dim,
        )
        // When collapsed, the text is cut to one line with an ellipsis. When expanded, it has no
        // line limit.
        Text(
            text,
            Modifier.padding(start = 4.dp),
            color = Ui.dim,
            fontSize = 11.sp,
            maxLines = if (expanded) Int.MAX_VALUE else 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
