/*
 * Renders the examples tab as one scrolling column: a heading and an intro text, each picked
 * through L, then one card per entry of Examples.ALL. Cards do nothing themselves; every tap is
 * passed back to the caller through onOpenExample. The caller's hasCopy must recognise ids
 * carrying the "example-" prefix built below.
 */
package app.dalririx.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.i18n.L
import app.dalririx.core.learn.Examples
import app.dalririx.ui.icons.AnixIcons
import app.dalririx.ui.theme.Ui

/**
 * Examples tab. Lists the finished example scenes; tapping a row calls [onOpenExample] with
 * `false`. When [hasCopy] reports an existing copy for an example, an extra button calls
 * [onOpenExample] with `true`.
 */
@Composable
fun LearnSection(onOpenExample: (Examples.Example, Boolean) -> Unit, hasCopy: (id: String) -> Boolean) {
    // The whole tab scrolls as one column rather than a lazy list, so every example card is
    // composed at once.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text(L("Examples", "Примеры"), color = Ui.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text(
            L(
                "Finished scenes that show what the app can do. Inside each one, tips explain how it is made: layers, keys, bones, camera, particles. A copy opens, so feel free to change everything; it is not shown among your projects.",
                "Готовые сцены, которые показывают, что умеет программа. Внутри подсказки объясняют, как всё устроено: слои, ключи, кости, камера, частицы. Открывается копия, так что меняйте смело; в список проектов она не попадает.",
            ),
            color = Ui.muted, fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
        )

        // Cards appear in the same order as Examples.ALL.
        for (ex in Examples.ALL) {
            // Modifier order matters. The first vertical padding sits outside the clip, leaving
            // gaps between cards. Clip and background come before clickable, so the ripple stays
            // inside the rounded shape. The inner 12.dp padding comes after clickable, so it
            // counts as tappable area.
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    .clip(RoundedCornerShape(12.dp)).background(Ui.panel).border(1.dp, Ui.line, RoundedCornerShape(12.dp))
                    .clickable { onOpenExample(ex, false) }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(34.dp).clip(CircleShape).background(Ui.accentSoft),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null content description marks the icon as decorative.
                    Icon(AnixIcons.play, null, Modifier.size(18.dp), Ui.accent)
                }
                // weight(1f) gives the text all leftover width, pushing the optional button to the
                // row's end.
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(ex.title, color = Ui.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(ex.about, color = Ui.muted, fontSize = 12.sp)
                }
                // The key is prefixed, so an id of "walk" is checked as "example-walk". A tap on
                // the button calls onOpenExample with true instead of the row's false.
                if (hasCopy("example-" + ex.id)) {
                    TextButton(onClick = { onOpenExample(ex, true) }) { Text(L("Open copy", "Открыть копию"), color = Ui.text) }
                }
            }
        }
    }
}
