package app.dalririx

import android.net.Uri

/** Read all bytes from a content Uri, or none if it can't be opened. */
internal suspend fun readUriBytes(
    context: android.content.Context,
    uri: Uri,
): ByteArray =
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
