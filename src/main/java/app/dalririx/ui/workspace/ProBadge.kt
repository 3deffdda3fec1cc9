/*
 * Draws the small Pro tag for locked features and the dialog shown when a free user reaches one.
 * The tag and both label helpers read ProLimits.pro each time they compose, so they appear only
 * while the install is not Pro. ProCard is driven entirely by vm.proNeeded: a non-null ProFeature
 * shows the dialog with that feature's title and text, and every button, as well as dismissing,
 * sets it back to null to close it. proOr checks a feature quietly, without raising the paywall.
 */
package app.dalririx.ui.workspace

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.editor.ProFeature
import app.dalririx.core.editor.ProLimits
import app.dalririx.core.i18n.L
import app.dalririx.license.LicenseManager
import app.dalririx.ui.theme.Ui

/**
 * Shared Pro-gating UI: the small "Pro" tag that marks locked features, and the dialog we show when a user tries
 * to use one. Free users see the tag; Pro users don't.
 */

@Composable
fun ProTag(modifier: Modifier = Modifier) {
    // A 9sp bold accent label on a soft accent fill. The fill is clipped and the border drawn with
    // the same 5dp rounded shape, so the background does not spill past the border's corners. The
    // caller's modifier is applied first, so its size or placement takes effect before the clip
    // and padding.
    Text(
        "Pro",
        color = Ui.accent, fontSize = 9.sp, fontWeight = FontWeight.Bold,
        modifier = modifier.clip(RoundedCornerShape(5.dp)).background(Ui.accentSoft)
            .border(1.dp, Ui.accent, RoundedCornerShape(5.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp)
    )
}

/** Shows the Pro tag only for free users. */
@Composable
fun ProTagIfFree(modifier: Modifier = Modifier) {
    // Emits nothing for Pro users, so the surrounding layout keeps no empty slot.
    if (!ProLimits.pro) ProTag(modifier)
}

/** Label text with a small Pro tag after it, only for free users. */
@Composable
fun ProLabel(
    text: String,
    color: Color = Ui.text,
    fontSize: TextUnit = 13.sp,
    modifier: Modifier = Modifier,
    showProTag: Boolean = true,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = color, fontSize = fontSize)
        // The spacer and tag share one branch, so no stray 5dp gap is left when the tag is hidden.
        // showProTag lets a caller hide the tag even on a free install.
        if (showProTag && !ProLimits.pro) {
            Spacer(Modifier.width(5.dp))
            ProTag()
        }
    }
}

/** Whether the feature is allowed, checked without showing the paywall. */
fun proOr(feature: ProFeature): Boolean = ProLimits.allow(feature, showPaywall = false)

/** The dialog shown while vm.proNeeded is set; the account button clears it and calls onAccount. */
@Composable
fun ProCard(vm: WorkspaceViewModel, onAccount: () -> Unit) {
    // A null value means no feature is waiting, so nothing is composed. Returning early is what
    // removes the dialog once any handler clears proNeeded.
    val feature = vm.proNeeded ?: return
    val context = LocalContext.current

    AlertDialog(
        onDismissRequest = { vm.proNeeded = null },
        title = { Text(L("Anix Pro", "Anix Pro")) },
        text = {
            Column {
                Text(feature.title.get(), color = Ui.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Text(feature.text.get(), color = Ui.muted, fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
                Text(
                    L("Everything you have already made stays with you. Examples work in full.",
                        "Всё, что вы уже сделали, остаётся с вами. Примеры работают полностью."),
                    color = Ui.muted, fontSize = 12.sp
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                vm.proNeeded = null
                try {
                    // proNeeded is cleared before the browser is launched, so the dialog is
                    // already gone when the user comes back. If no activity can open the pricing
                    // page, the exception is swallowed and the click only closes the dialog.
                    context.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse(LicenseManager.serverUrl + "/pricing")))
                } catch (_: Exception) {}
            }) { Text(L("View plans", "Тарифы")) }
        },
        dismissButton = {
            Row {
                // Clears the request before calling onAccount, so the account flow starts with the
                // dialog already closed.
                TextButton(onClick = { vm.proNeeded = null; onAccount() }) {
                    Text(L("I have a key", "У меня есть ключ"))
                }
                TextButton(onClick = { vm.proNeeded = null }) { Text(L("Not now", "Не сейчас")) }
            }
        }
    )
}

/** A section label that shows the Pro tag on a free install. */
@Composable
fun ProSectionLabel(text: String) {
    Row(Modifier.padding(top = 10.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = Ui.muted, fontSize = 11.sp)
        // Follows the same free-only rule as ProLabel but has no flag to hide the tag.
        if (!ProLimits.pro) { Spacer(Modifier.width(5.dp)); ProTag() }
    }
}
