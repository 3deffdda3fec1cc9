package app.dalririx.ui.workspace

import android.content.ContentResolver
import android.net.Uri

/**
 * Читает выбранный файл целиком в память; null, если поток не открылся.
 */
internal suspend fun importMediaBytes(resolver: ContentResolver, uri: Uri): ByteArray? =
    resolver.openInputStream(uri)?.use { it.readBytes() }
