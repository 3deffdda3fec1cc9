/*
 * Decodes a project's preview bytes into a Compose image, returning null when there are no bytes
 * or decoding fails.
 */
package app.dalririx.ui.home

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import app.dalririx.data.ProjectInfo

import java.io.File

private suspend fun loadThumb(loadPreview: (File) -> ByteArray?, p: ProjectInfo): ImageBitmap? =
    loadPreview(p.file)?.let { bytes ->
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }
