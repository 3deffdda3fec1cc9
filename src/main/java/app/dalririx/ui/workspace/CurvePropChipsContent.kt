/*
 * Draws one chip per tween property and marks a chip selected when the tween's propEases holds
 * that property. A click writes the property into the caller's shared state and opens the curve
 * editor.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.dalririx.core.model.Tween
import app.dalririx.core.model.TweenProp

/** Chip row under each tween: pick which property to edit, jump to its curve. */
@Composable
internal fun FlowRowScope.TweenPropEaseChips(
    tween: Tween,
    curveProp: MutableState<TweenProp?>,
    curveOpen: MutableState<Boolean>,
) {
    TweenProp.entries.forEach { p ->
        val custom = p in tween.propEases
        Chip(propName(p), selected = custom,
            onClick = { curveProp.value = p; curveOpen.value = true })
    }
}
