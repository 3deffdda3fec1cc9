/*
 * Decodes each media item's stored bytes into bitmaps in parallel and applies every result to the
 * view model's state on the main thread. Once all items finish, it can report how long opening
 * took. Each job decrements imagesLoading exactly once, whether or not it produced a bitmap.
 */
package app.dalririx.ui.workspace

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import app.dalririx.core.i18n.L
import app.dalririx.core.model.MediaItem
import app.dalririx.data.AppSettings
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Декодирует растры не более трёх одновременно на Dispatchers.Default,
 * обновляет bitmaps на main и при включённых метриках показывает время
 * открытия.
 */

internal fun WorkspaceViewModel.loadImages(todo: List<MediaItem>): Job =
    viewModelScope.launch {
        // At most three decodes run at once; the rest wait for a permit.
        val sem = Semaphore(3)
        todo.map { m ->
            launch(Dispatchers.Default) {
                sem.withPermit {
                    val bytes = media[m.file]
                    // Missing bytes, or a decode that throws or returns null, leave the item
                    // without a bitmap.
                    val bmp = bytes?.let {
                        runCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }.getOrNull()
                    }?.asImageBitmap()
                    // Обновление состояния — на main.
                    withContext(Dispatchers.Main) {
                        if (bmp != null) {
                            bitmaps = bitmaps + (m.id to bmp)
                        }
                        imagesLoading--
                    }
                }
            }
        }.forEach { it.join() }
        if (AppSettings.showMetrics) {
            val parse = repo.lastOpenMs(file) ?: 0L
            // Milliseconds since createdAt plus the file parse time. For example, 2500 ms elapsed
            // with a 400 ms parse gives a total of 2900, of which images and screen account for
            // 2500.
            val total = (System.nanoTime() - createdAt) / 1_000_000 + parse
            editor.showMessage(L(
                "Opened in ${total.sec()} s: file ${parse.sec()} s, images and screen ${(total - parse).sec()} s (${todo.size} images)",
                "Открыто за ${total.sec()} с: файл ${parse.sec()} с, картинки и экран ${(total - parse).sec()} с (картинок: ${todo.size})",
            ))
        }
    }

/**
 * Formats milliseconds as seconds with two decimals in the default locale, so 2900 becomes 2.90.
 */
private fun Long.sec(): String = "%.2f".format(this / 1000.0)
