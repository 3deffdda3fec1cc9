/*
 * Takes a finished export to where the user asked: another app through the share sheet, a file
 * or a folder the user picked, or the public gallery.
 */
package app.dalririx.export

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.content.FileProvider
import app.dalririx.core.i18n.L
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

object Deliver {
    /** Opens the share sheet for [file] (served by the app's FileProvider) under [title]. */
    fun share(ctx: Context, file: File, mime: String, title: String) {
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
        val send = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooser = Intent.createChooser(send, title)
        if (ctx !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(chooser)
    }

    /** Writes [file] over the document at [uri] (from a "create file" picker). */
    fun copyTo(ctx: Context, file: File, uri: Uri) {
        val out = ctx.contentResolver.openOutputStream(uri, "wt") ?: throw IOException(L("can't write the file", "файл не записывается"))
        out.use { o -> file.inputStream().use { it.copyTo(o) } }
    }

    /** Unpacks the files of [zip] into the picked folder [tree]; returns how many were written. */
    fun unzipToTree(ctx: Context, zip: File, tree: Uri): Int {
        val cr = ctx.contentResolver
        val dir = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        var count = 0
        ZipInputStream(zip.inputStream().buffered()).use { z ->
            while (true) {
                val e = z.nextEntry ?: break
                if (e.isDirectory) continue
                val doc = DocumentsContract.createDocument(cr, dir, "image/png", e.name.substringAfterLast('/'))
                    ?: throw IOException(L("can't write to the folder", "в папку не записать"))
                cr.openOutputStream(doc)!!.use { z.copyTo(it) }
                count++
            }
        }
        return count
    }

    /**
     * Adds [file] to the gallery as [displayName]: videos under Movies/SymoToon, everything else
     * under Pictures/SymoToon (Android 10 and later). A failed copy leaves no entry behind.
     */
    fun toGallery(ctx: Context, file: File, mime: String, displayName: String) {
        val video = mime.startsWith("video/")
        val cr = ctx.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, (if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) + "/SymoToon")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val table = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val uri = cr.insert(table, values) ?: throw IOException(L("the gallery refused the file", "галерея не приняла файл"))
        try {
            cr.openOutputStream(uri)!!.use { o -> file.inputStream().use { it.copyTo(o) } }
            cr.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } catch (t: Throwable) {
            cr.delete(uri, null, null)
            throw t
        }
    }
}
