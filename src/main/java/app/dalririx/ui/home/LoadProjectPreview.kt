/*
 * Reads a project's preview bytes through the supplied loader, then decodes the whole array from
 * offset 0 into a Compose image bitmap.
 */
package app.dalririx.ui.home

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import app.dalririx.data.ProjectInfo
import java.io.File

/** Декодирует превью проекта; null, если превью нет или его не удалось декодировать. */
internal fun loadProjectPreview(loadPreview: (File) -> ByteArray?, p: ProjectInfo): ImageBitmap? =
    loadPreview(p.file)?.let {
        BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap()
    }
