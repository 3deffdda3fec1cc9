/*
 * Routes a finished export from WorkspaceViewModel to the destination the user picked, and hands
 * .fla files off to an external editor. The view model publishes state in exportDone, flaRequest,
 * flaMissing and flaNotes. The composable reacts to it: effects keyed on exportDone and flaRequest
 * start system pickers or the editor, and flaMissing and flaNotes show dialogs. A result waiting
 * for a picker is parked in PendingExport before the launch and taken back in the launcher
 * callback, so put must always come before launch. Each dialog closes by resetting its own view
 * model field to false or null.
 */
package app.dalririx.ui.workspace

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.i18n.L
import app.dalririx.export.Deliver
import app.dalririx.ui.theme.Ui

@Composable
fun ExportDelivery(vm: WorkspaceViewModel) {
        val ctx = LocalContext.current

        // Лаунчеры файла и папки забирают ожидающий результат из PendingExport и передают его в доставку.
        val fileLauncher = rememberLauncherForActivityResult(CreateFile()) { uri ->
            val res = PendingExport.take() ?: return@rememberLauncherForActivityResult
            // When the user cancels the picker, uri is null. The pending result has already been
            // taken, so it cannot leak into a later picker callback.
            if (uri != null) vm.deliver(ctx, fileDelivery(res, uri))
        }
        val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
            val res = PendingExport.take() ?: return@rememberLauncherForActivityResult
            // This works the same way as the file picker: a cancelled tree selection gives null,
            // and the taken result is dropped.
            if (tree != null) vm.deliver(ctx, folderDelivery(res, tree))
        }
        // Результат Flamingo передаётся в finishFlaExport.
        val flaLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            vm.finishFlaExport(ctx, r.resultCode == Activity.RESULT_OK, r.data)
        }
        // Запускаем Flamingo; если его нет — показываем подсказку.
        LaunchedEffect(vm.flaRequest) {
            // The effect restarts whenever flaRequest changes. A null request means there is
            // nothing to launch, and it is also the state right after the catch below clears it.
            val req = vm.flaRequest ?: return@LaunchedEffect
            try {
                flaLauncher.launch(req)
            } catch (e: ActivityNotFoundException) {
                // No activity handles the request. Clearing the request and the busy flag keeps
                // the UI from staying stuck in a busy state. Setting flaMissing opens the dialog
                // below.
                vm.flaRequest = null; vm.flaBusy = false; vm.flaMissing = true
            }
        }
        if (vm.flaMissing) {
            // The confirm button tries to open a download page in a viewer. runCatching ignores
            // the failure when no app can handle the view intent.
            AlertDialog(
                onDismissRequest = { vm.flaMissing = false },
                confirmButton = {
                    TextButton({ vm.flaMissing = false; runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/get"))) } }) { Text(L("Get Flamingo", "Взять в Flamingo")) }
                },
                dismissButton = { TextButton({ vm.flaMissing = false }) { Text(L("Cancel", "Отмена")) } },
                title = { Text(L("Opening in Flamingo", "Открыть в Flamingo")) },
                text = {
                    Text(L(
                        "Flamingo is a mobile Adobe Animate editor: it opens .fla directly, nothing to configure. " +
                            "It isn't installed on this device. AniX will open just fine without it, but this detailed file open works in Flamingo, Acme Studio's mobile Animate editor.",
                        "Flamingo — мобильный редактор Adobe Animate: открывает .fla сразу, " +
                            "без настройки. На этом устройстве она не установлена. AniX в любом случае откроет файл, " +
                            "но для подробного открытия бери Flamingo, мобильный редактор Animate от Acme Studio."
                    ), fontSize = 13.sp)
                }
            )
        }
        // Заметки о том, что при экспорте в .fla изменилось или не перенеслось.
        vm.flaNotes?.let { notes ->
            AlertDialog(
                onDismissRequest = { vm.flaNotes = null },
                confirmButton = { TextButton({ vm.flaNotes = null }) { Text("OK") } },
                title = { Text(L("Export to .fla", "Экспорт в .fla")) },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        Text(L(
                            "Export is experimental and works best for simply moving drawings. " +
                                "Notes on what was changed or not transferred:",
                            "Экспорт экспериментальный и лучше всего работает для простого переноса рисунков. " +
                                "Что изменено или не перенесено:"
                        ), fontSize = 13.sp)
                        Spacer(Modifier.height(8.dp))
                        // The notes arrive as one multi-line string. Each non-blank line becomes
                        // its own bullet, so "a\n\nb" shows two bullets.
                        notes.lines().filter { it.isNotBlank() }.forEach {
                            Text("• $it", color = Ui.muted, fontSize = 12.sp)
                        }
                        Spacer(Modifier.height(8.dp))
                        Text(L("Pins are not exported: that data is stored in a closed format.",
                            "Булавки не выгружаются: эти данные хранятся в закрытом формате."), color = Ui.muted, fontSize = 12.sp)
                    }
                }
            )
        }

        // Сам экспорт отрисовался → ведём результат к выбранной цели.
        LaunchedEffect(vm.exportDone) {
            // exportDone holds a result paired with its target. Null means no export is waiting.
            val (res, target) = vm.exportDone ?: return@LaunchedEffect
            // The field is cleared before delivery so the same export is never delivered twice.
            // Clearing it changes the key, which restarts this effect once, and that run returns
            // at the null check.
            vm.exportDone = null
            when (target) {
                // CreateFile is launched with a pair of MIME type and suggested file name.
                ExportTarget.FILE -> { PendingExport.put(res); fileLauncher.launch(res.mime to res.displayName) }
                // null opens the tree picker without a starting location.
                ExportTarget.FOLDER -> { PendingExport.put(res); folderLauncher.launch(null) }
                // A share failure becomes a user message. It uses the exception message, or the
                // exception class name when the message is null.
                ExportTarget.SHARE -> runCatching { Deliver.share(ctx, res.file, res.mime, L("Send ${res.displayName}", "Отправить ${res.displayName}")) }
                    .onFailure { e -> vm.editor.showMessage(L("Couldn't send: ${e.message ?: e.javaClass.simpleName}", "Не удалось отправить: ${e.message ?: e.javaClass.simpleName}")) }
                // API level 29 is Android 10, which is the threshold named in the message below.
                // On older versions the export falls back to the file picker, using the same
                // put-then-launch order as the FILE target.
                ExportTarget.GALLERY -> if (Build.VERSION.SDK_INT >= 29) {
                    vm.deliver(ctx, galleryDelivery(res))
                } else {
                    vm.editor.showMessage(L("The gallery is available from Android 10, choose where to save", "Галерея доступна с Android 10, выберите, куда сохранить"))
                    PendingExport.put(res); fileLauncher.launch(res.mime to res.displayName)
                }
            }
        }
}
