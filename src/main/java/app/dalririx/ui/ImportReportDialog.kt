/*
 * Shows what a conversion from another program noted about a file it imported. The report is
 * text, one note a line: "level<TAB>message<TAB>layer<TAB>frame", where the last fields may be
 * left out and a line without a tab is a plain note. Repeated notes are shown once with a count.
 */
package app.dalririx.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.i18n.L
import app.dalririx.ui.theme.Ui

/** The report's notes in order of first appearance, equal notes merged into one row. */
internal fun reportRows(report: String): List<ReportRow> {
    val rows = LinkedHashMap<List<Any?>, ReportRow>()
    report.lineSequence().filter { it.isNotBlank() }.forEach { line ->
        val f = line.split('\t').map { it.trim() }
        val row = if (f.size == 1) ReportRow("info", f[0], null, null, 1)
        else ReportRow(f[0].lowercase(), f[1], f.getOrNull(2)?.ifEmpty { null }, f.getOrNull(3)?.toIntOrNull(), 1)
        val key = listOf(row.level, row.message, row.layer, row.frame)
        rows[key]?.let { it.count++ } ?: rows.put(key, row)
    }
    return rows.values.toList()
}

@Composable
fun ImportReportDialog(report: String, onDismiss: () -> Unit) {
    val rows = remember(report) { reportRows(report) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(L("OK", "Хорошо")) } },
        title = { Text(L("Import notes", "Заметки импорта")) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                rows.forEach { r ->
                    val warn = r.level == "warning" || r.level == "error"
                    Text(r.message + if (r.count > 1) " ×${r.count}" else "",
                        color = if (warn) Ui.warn else Ui.text, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                    val where = listOfNotNull(r.layer?.let { L("layer $it", "слой $it") }, r.frame?.let { L("frame $it", "кадр $it") })
                    if (where.isNotEmpty()) Text(where.joinToString(" · "), color = Ui.muted, fontSize = 11.sp)
                }
            }
        },
    )
}
