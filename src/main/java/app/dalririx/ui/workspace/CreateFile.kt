/*
 * Builds a create-document intent from a (MIME type, suggested title) pair and returns the Uri the
 * user picked.
 */
package app.dalririx.ui.workspace

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.activity.result.contract.ActivityResultContract

/** Création d'un document (SAF) : type MIME + titre ; `null` sans résultat. */
internal class CreateFile : ActivityResultContract<Pair<String, String>, Uri?>() {
    override fun createIntent(context: Context, input: Pair<String, String>) =
        Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(input.first)
            .putExtra(Intent.EXTRA_TITLE, input.second)

    /**
     * Only the returned intent's data is read, so a missing intent gives null.
     */
    override fun parseResult(resultCode: Int, intent: Intent?) = intent?.data
}
