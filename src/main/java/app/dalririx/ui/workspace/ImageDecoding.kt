/*
 * Turns raw image bytes into a bitmap, possibly shrunk bytes and an extension chosen from the file
 * name.
 */
package app.dalririx.ui.workspace

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import kotlin.math.max

// Decodes an image; when shrink is set, images larger than 4096px on the
// longest side are downscaled and re-encoded. Returns the bytes, the bitmap
// and the file extension, or null if the data can't be decoded.
fun decodeImage(data: ByteArray, name: String, shrink: Boolean): Triple<ByteArray, Bitmap, String>? {
    var bytes = data
    val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
    val lower = name.lowercase()
    val jpeg = lower.endsWith(".jpg") || lower.endsWith(".jpeg")
    val bmp = if (shrink && max(raw.width, raw.height) > 4096) {
        // The scale factor comes from the longest side, e.g. 8192x6000 gives k=0.5 and a 4096x3000
        // result.
        val k = 4096.0 / max(raw.width, raw.height)
        // coerceAtLeast keeps a very thin image from rounding down to zero width or height.
        val scaled = Bitmap.createScaledBitmap(
            raw,
            (raw.width * k).toInt().coerceAtLeast(1),
            (raw.height * k).toInt().coerceAtLeast(1),
            true,
        )
        val out = ByteArrayOutputStream()
        scaled.compress(if (jpeg) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG, 92, out)
        // The returned bytes are replaced with the re-encoded ones so they match the scaled
        // bitmap.
        bytes = out.toByteArray()
        scaled
    } else {
        raw
    }
    // A name without a dot falls back to png, and unsupported extensions also become png, as
    // does a shrunk image, which was re-encoded as PNG.
    val ext = if (jpeg) "jpg" else if (bmp !== raw) "png" else name.substringAfterLast('.', "png").lowercase().let {
        if (it in setOf("png", "webp", "gif", "bmp")) it else "png"
    }
    return Triple(bytes, bmp, ext)
}
