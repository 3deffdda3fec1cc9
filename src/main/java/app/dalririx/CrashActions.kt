/*
 * Renders the crash screen's action row as two text buttons. Share touches none of the caller's
 * state. Reopen clears the crash MutableState, then passes each file to openProject along with the
 * shared open list, active index, busy and error states.
 */
package app.dalririx

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dalririx.core.i18n.L
import app.dalririx.data.CrashGuard
import app.dalririx.data.ProjectRepository
import java.io.File

/** Share — pipes the report into an ACTION_SEND chooser — and Reopen, which
 *  clears the stored crash and loads every project that was open. */
@Composable
internal fun CrashActions(
    report: String,
    context: Context,
    reopen: List<File>,
    scope: kotlinx.coroutines.CoroutineScope,
    repo: ProjectRepository,
    crash: androidx.compose.runtime.MutableState<String?>,
    open: androidx.compose.runtime.snapshots.SnapshotStateList<File>,
    active: androidx.compose.runtime.MutableIntState,
    busy: androidx.compose.runtime.MutableState<String?>,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Any exception from startActivity is swallowed by runCatching, so a failed launch leaves
        // the screen unchanged and shows no error.
        TextButton(onClick = {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(
                    Intent.EXTRA_SUBJECT,
                    L("SymoToon crash report", "Отчёт о сбое SymoToon"),
                )
                .putExtra(Intent.EXTRA_TEXT, report)
            runCatching {
                context.startActivity(Intent.createChooser(
                    send,
                    L("Send report", "Отправить отчёт"),
                ))
            }
        }) {
            Icon(Icons.Default.Share, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text(L("Share", "Отправить"))
        }
        // The crash state is cleared before any project opens, and files open in the order of
        // reopen. With an empty list the button only dismisses the crash and clears CrashGuard.
        TextButton(onClick = {
            crash.value = null
            CrashGuard.clear(context)
            // Load every project that was open when the app crashed.
            reopen.forEach { openProject(open, scope, active, busy, repo, error, it) }
        }) {
            val n = reopen.size
            Icon(Icons.Default.Refresh, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            // Only a count above one picks the plural label, so 3 gives "Reopen 3 projects". One
            // or zero files show the single-project text.
            Text(if (n > 1) L("Reopen $n projects", "Открыть проекты ($n)")
                 else L("Reopen last project", "Открыть проект"))
        }
    }
}
