/*
 * Shows each custom font family from FontLibrary as a rounded chip inside a flow row, marking the
 * chip whose name equals the current style's font. A tap writes that family into the text style
 * through the view model. A long press only stores the family name in askDelete, which the caller
 * must watch to confirm and carry out the deletion. Nothing is removed here.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.model.TextStyle
import app.dalririx.data.FontLibrary
import app.dalririx.ui.theme.Ui

/** Chips das fontes personalizadas; toque seleciona a fonte, toque longo pede a exclusão. */
internal class FontChipsContent(
    private val style: TextStyle,
    private val vm: WorkspaceViewModel,
    private val askDelete: MutableState<String?>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        FontLibrary.custom.forEach { fam ->
            val chipSel = style.font == fam
            // The outer padding sits before the clip and the click handler, so the gaps between
            // chips don't react to touches. The inner padding comes after them, so the whole
            // padded chip does.
            Box(
                Modifier.padding(2.dp).clip(RoundedCornerShape(14.dp))
                    .background((if (chipSel) Ui.accent else Ui.line).copy(alpha = if (chipSel) 0.25f else 0.4f))
                    .then(
                        Modifier.combinedClickableCompat(
                            onClick = { vm.setTextStyle { it.copy(font = fam) } },
                            onLongClick = { askDelete.value = fam },
                        ),
                    ).padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                // The family name is shown as it is stored, and the same name is used for
                // selection and deletion.
                Text(fam, color = Ui.text, fontSize = 12.sp)
            }
        }
    }
}
