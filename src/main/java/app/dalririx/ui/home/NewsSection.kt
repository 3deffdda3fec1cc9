/*
 * Shows the app's update notices and news list, all read from the shared NewsFeed object.
 * UpdateBanner is a compact strip with download and hide actions. NewsSection holds a manual
 * update check, a fuller update card and expandable news cards. Every external link goes through
 * openUrl, which only launches https addresses. Each text passes an English and a Russian variant
 * to L.
 */
package app.dalririx.ui.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.i18n.L
import app.dalririx.data.NewsFeed
import app.dalririx.ui.theme.Ui

private fun openUrl(ctx: Context, url: String) {
    if (!url.startsWith("https://")) return
    // FLAG_ACTIVITY_NEW_TASK lets the view intent start from a context that is not an Activity.
    // Any exception, such as no app being able to open the link, is swallowed, so the tap just has
    // no effect.
    try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
}

/** Баннер о новой версии. */
@Composable
fun UpdateBanner(onMore: () -> Unit) {
    // Nothing at all is composed unless NewsFeed.showBanner is true.
    if (!NewsFeed.showBanner) return
    val ctx = LocalContext.current
    Row(
        Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(RoundedCornerShape(12.dp))
            .background(Ui.accentSoft).padding(start = 14.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The message text takes the leftover width through weight(1f), so the two buttons keep
        // their natural size. Tapping the text calls onMore.
        Text(L("Version ${NewsFeed.latest} is out. You can download it from the site.",
            "Вышла версия ${NewsFeed.latest}. Её можно скачать с сайта."),
            Modifier.weight(1f).clickable { onMore() }, color = Ui.text, fontSize = 13.sp)
        TextButton(onClick = { openUrl(ctx, NewsFeed.downloadUrl) }) { Text(L("Download", "Скачать")) }
        TextButton(onClick = { NewsFeed.dismissBanner() }) { Text(L("Hide", "Скрыть")) }
    }
}

/** Раздел новостей: кнопка проверки обновлений, сообщение о новой версии и лента новостей. */
@Composable
fun NewsSection() {
    val ctx = LocalContext.current
    // Keyed on Unit, this runs once each time the section enters composition. It calls refresh()
    // and then markRead(), in that order.
    LaunchedEffect(Unit) { NewsFeed.refresh(); NewsFeed.markRead() }
    // Keyed on the item count, so markRead runs again whenever items are added or removed. It also
    // runs on first composition, alongside the effect above.
    LaunchedEffect(NewsFeed.items.size) { NewsFeed.markRead() }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L("News", "Новости"), Modifier.weight(1f), color = Ui.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            // The manual check calls refresh(true), unlike the automatic refresh(). The button is
            // disabled while the feed is turned off or a check is in progress, so a second check
            // cannot be started on top of a running one.
            TextButton(onClick = { NewsFeed.refresh(true) }, enabled = NewsFeed.enabled && !NewsFeed.checking) {
                Text(if (NewsFeed.checking) L("Checking…", "Проверяю…") else L("Check for updates", "Проверить обновление"))
            }
        }

        if (NewsFeed.updateAvailable) {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(12.dp)).background(Ui.accentSoft).padding(14.dp),
            ) {
                Text(L("Version ${NewsFeed.latest} is out", "Вышла версия ${NewsFeed.latest}"), color = Ui.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(L("Download the APK from the site and install it over the current version: your projects stay.",
                    "Скачайте APK с сайта и установите поверх текущей версии: проекты сохранятся."),
                    Modifier.padding(top = 2.dp), color = Ui.muted, fontSize = 12.sp)
                TextButton(onClick = { openUrl(ctx, NewsFeed.downloadUrl) }, contentPadding = PaddingValues(0.dp)) {
                    Text(L("Download", "Скачать"))
                }
            }
        }

        // At most one hint is shown, and the turned-off message wins over the empty-list message.
        if (!NewsFeed.enabled) {
            Text(L("Checking for news is turned off in Settings.", "Проверка новостей выключена в «Настройках»."),
                Modifier.padding(top = 8.dp), color = Ui.muted, fontSize = 13.sp)
        } else if (NewsFeed.items.isEmpty()) {
            Text(L("No news yet. They appear here when the app can reach the site.",
                "Новостей пока нет. Они появятся здесь, когда у приложения будет связь с сайтом."),
                Modifier.padding(top = 8.dp), color = Ui.muted, fontSize = 13.sp)
        }
        // Cards sit in a scrolling Column rather than a lazy list, so every item is composed at
        // once, in list order.
        for (item in NewsFeed.items) {
            // The expanded flag is remembered per loop position and keyed on item.id. If a
            // different item lands at this position, its card starts collapsed again.
            val open = remember(item.id) { mutableStateOf(false) }
            Column(
                Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp))
                    .background(Ui.panel).border(1.dp, Ui.line, RoundedCornerShape(12.dp))
                    .clickable { open.value = !open.value }.padding(12.dp),
            ) {
                Text(item.date, color = Ui.muted, fontSize = 11.sp)
                Text(item.title, Modifier.padding(top = 2.dp), color = Ui.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // The summary shows only while the card is collapsed and only if it is not blank.
                // Once expanded, the body replaces it.
                if (!open.value && item.summary.isNotBlank()) Text(item.summary, Modifier.padding(top = 2.dp), color = Ui.muted, fontSize = 12.sp)
                if (open.value) {
                    Text(item.body, Modifier.padding(top = 8.dp), color = Ui.text, fontSize = 13.sp)
                    // The link button appears only for a non-blank url, and openUrl still drops
                    // any address that is not https.
                    if (item.url.isNotBlank()) TextButton(onClick = { openUrl(ctx, item.url) }, contentPadding = PaddingValues(0.dp)) {
                        Text(L("Details on the site", "Подробнее на сайте"))
                    }
                }
            }
        }
    }
}
