/*
 * Renders the home screen's contest section. It shows a card with the contest dates, prizes and a
 * rules link, then at most one entry control chosen from the contest and account state, then an
 * error line. Entering takes two dialogs driven by local Compose state: the pick dialog sets
 * chosen, and its Send button swaps pick for confirm. Once the checkbox is ticked, the confirm
 * dialog reads the project bytes on the IO dispatcher and hands them to
 * LicenseManager.contestEnter. Project files are reached only through the projectBytes and
 * loadPreview callbacks, with Thumb decoding previews for both dialogs and Notice drawing the
 * read-only state messages.
 */
package app.dalririx.ui.home

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.i18n.I18n
import app.dalririx.core.i18n.L
import app.dalririx.core.i18n.Lang
import app.dalririx.data.ProjectInfo
import app.dalririx.license.LicenseManager
import app.dalririx.ui.theme.Ui
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A getter, so each read builds a new three-color linear gradient; it is used only for the contest
 * card's frame.
 */
private val ContestBrush: Brush
    get() = Brush.linearGradient(
        listOf(Color(0xFFFFB347), Color(0xFFFF5E8A), Color(0xFF8E7CFF)),
    )

/**
 * Takes seconds and multiplies by 1000 because Date expects milliseconds, so 90 becomes 90000 ms.
 * The locale follows I18n.lang, and a new SimpleDateFormat is made per call, so no formatter
 * instance is shared between callers.
 */
private fun dateText(unix: Long): String = SimpleDateFormat(
    "",
    if (I18n.lang == Lang.RU) Locale("") else Locale.ENGLISH,
).format(Date(unix * 1000))

/**
 * Does no file I/O of its own. projectBytes is called only from the confirm dialog on
 * Dispatchers.IO, and loadPreview only from Thumb.
 */
@Composable
fun ContestSection(
    projects: List<ProjectInfo>,
    projectBytes: (ProjectInfo) -> ByteArray,
    loadPreview: (File) -> ByteArray,
) {
    // The scope belongs to this composition, so a send still running is cancelled when the section
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // Read once per composition. Every branch below tests this same snapshot, so a null contest
    // falls through all the contest-dependent cases.
    val contest = LicenseManager.contest
    // pick shows the chooser and confirm shows the final dialog. The chooser's Send clears pick as
    // it sets confirm, so the two are not shown together.
    var pick by remember { mutableStateOf(false) }
    // The project picked in the chooser. The confirm dialog is drawn only while this is non-null.
    var chosen by remember { mutableStateOf<ProjectInfo?>(null) }
    var confirm by remember { mutableStateOf(false) }
    // True while an entry is being sent. It disables the send, cancel and chooser buttons and
    // blocks dismissal, which prevents a second submission.
    var sending by remember { mutableStateOf(false) }
    // The confirmation checkbox. It is reset each time the chooser opens, so every entry must be
    // acknowledged again.
    var understood by remember { mutableStateOf(false) }
    // Holds the message of an exception thrown during sending. It takes precedence over
    // LicenseManager.lastError.
    var error by remember { mutableStateOf<String?>(null) }

    // Refresh the contest state whenever the login status changes.
    LaunchedEffect(LicenseManager.loggedIn) { LicenseManager.clearError(); LicenseManager.contestRefresh() }
    DisposableEffect(Unit) { onDispose { } }

    Column(Modifier.verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.Start) {
        Text(L("Contest", ""), color = Ui.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)

        // Contest card with the gradient frame.
        Column(
            Modifier.fillMaxWidth().padding(top = 12.dp)
                .clip(RoundedCornerShape(14.dp))
                .border(1.5.dp, ContestBrush, RoundedCornerShape(14.dp))
                .background(Ui.panel).padding(16.dp),
        ) {
            // Without contest data only a status line is shown: a loading text while
            // LicenseManager.busy is true, otherwise a load-failure message.
            if (contest != null) {
                Text(
                    L("Entries from ${dateText(contest.startsAt)}${dateText(contest.endsAt)}. Results and prizes on ${dateText(contest.resultsAt)}.",
                      "Работы принимаются с ${dateText(contest.startsAt)}${dateText(contest.endsAt)}. Итоги и выплата призов ${dateText(contest.resultsAt)}."),
                    color = Ui.text, fontSize = 14.sp,
                )
                Text(
                    L("Prizes: 1st place about \$125, 2nd about \$63, 3rd about \$38 (10,000, 5,000 and 3,000 RUB, paid in rubles).",
                      "Призы: 1 место 10 000 рублей, 2 место 5 000 рублей, 3 место 3 000 рублей."),
                    Modifier.padding(top = 6.dp), color = Ui.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
                val ctx = LocalContext.current
                // Opens the server's /contest page in a browser. Any exception, such as no app
                // being able to handle the intent, is swallowed, so the tap simply does nothing.
                TextButton({ try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${LicenseManager.serverUrl.trimEnd(*charArrayOf())}/contest")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Exception) { } }, contentPadding = PaddingValues(0.dp)) { Text(L("Contest rules", "Правила конкурса")) }
                Text(
                    L("One entry per account. Send one of your projects; you get a six-digit participant code.",
                      "Одна заявка на аккаунт. Отправьте один из своих проектов, вы получите шестизначный код участника."),
                    Modifier.padding(top = 6.dp), color = Ui.muted, fontSize = 13.sp,
                )
            } else {
                Text(
                    if (LicenseManager.busy) L("Loading…", "") else L("Contest details could not be loaded.", "Не удалось загрузить сведения о конкурсе."),
                    color = Ui.muted, fontSize = 14.sp,
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        // Entry controls.
        val entry = contest?.entryCode // already submitted on the server
        // Branch order decides priority. An accepted entry wins first, then a signed-out account,
        // then the contest state, then server blockers, then local Pro status, then canEnter. When
        // signed in with no contest data, or with canEnter false and no blocker, no branch matches
        // and nothing is drawn here.
        when {
            // entry is only read from contest, but the explicit contest check lets the block use
            // contest without null handling.
            contest != null && entry != null -> Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Ui.accentSoft).padding(16.dp),
            ) {
                Text(L("Your entry is accepted", "Ваша заявка принята"), color = Ui.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(L("Project: ${contest.entryProject ?: ""}", "Проект: ${contest.entryProject ?: ""}"), Modifier.padding(top = 4.dp), color = Ui.muted, fontSize = 13.sp)
                Text(L("Participant code", "Код участника"), Modifier.padding(top = 10.dp), color = Ui.muted, fontSize = 12.sp)
                Text(entry, color = Ui.accent, fontSize = 34.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
                Text(L("Keep this code. Results come by email and in your account on the site.", "Сохраните код. Итоги придут на почту и в личный кабинет на сайте."), Modifier.padding(top = 4.dp), color = Ui.muted, fontSize = 12.sp)
                // The winner flag and the note appear only inside the accepted-entry card. A blank
                // note is hidden.
                if (contest.winner) {
                    Text(L("You are a winner!", "Вы победитель!"), Modifier.padding(top = 12.dp), color = Ui.accent, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    contest.note?.takeIf { it.isNotBlank() }?.let { Text(it, Modifier.padding(top = 2.dp), color = Ui.text, fontSize = 13.sp) }
                }
            }
            // The action navigates by assigning HomeNav.section rather than opening a screen
            // directly.
            !LicenseManager.loggedIn -> Notice(L("Sign in to take part. Open the Account section, sign in and activate Pro.", ""), L("Open Account", "Открыть аккаунт")) { HomeNav.section = HomeSection.ACCOUNT }
            contest?.state == "before" -> Notice(L("Entries open on ${dateText(contest.startsAt)}.", "Приём работ начнётся ${dateText(contest.startsAt)}."), null) {}
            contest?.state == "closed" -> Notice(L("Entries are closed. Results on ${dateText(contest.resultsAt)}.", "Приём работ закончился. Итоги ${dateText(contest.resultsAt)}."), null) {}
            contest?.blocker == "PRO_REQUIRED" -> Notice(L("Only owners of an active Pro can take part. Activate Pro in your account to enter.", ""), L("Open Account", "Открыть аккаунт")) { HomeNav.section = HomeSection.ACCOUNT }
            contest?.blocker == "EMAIL_NOT_VERIFIED" -> Notice(L("Confirm your email first: follow the link in the message we sent you.", "Сначала подтвердите почту: перейдите по ссылке из письма."), L("Open Account", "Открыть аккаунт")) { HomeNav.section = HomeSection.ACCOUNT }
            // Catch-all for any blocker code other than PRO_REQUIRED and EMAIL_NOT_VERIFIED, and
            // it offers no action.
            contest?.blocker != null -> Notice(L("This account cannot take part in the contest.", "Этот аккаунт не может участвовать в конкурсе."), null) {}
            // Covers the case where the server reports no blocker but Pro is not full on this
            // device.
            contest != null && !LicenseManager.isFull -> Notice(L("Pro must be active on this device to take part.", ""), L("Open Account", "Открыть аккаунт")) { HomeNav.section = HomeSection.ACCOUNT }
            contest?.canEnter == true -> {
                // With an empty project list both the hint and a disabled button are shown.
                if (projects.isEmpty()) Text(L("You have no projects yet. Create one first.", "У вас пока нет проектов. Сначала создайте проект."), color = Ui.muted, fontSize = 13.sp)
                // Opening the chooser clears the previous choice, error and checkbox, so a prior
                // attempt never carries over.
                Button(
                    onClick = { chosen = null; error = null; understood = false; pick = true },
                    enabled = projects.isNotEmpty() && !sending,
                    colors = ButtonDefaults.buttonColors(containerColor = Ui.accent),
                ) { Text(L("Choose project to send", "")) }
            }
        }
        // The local send error hides LicenseManager.lastError until a new send or a new chooser
        // opening clears it.
        val err = error ?: LicenseManager.lastError
        err?.let { Text(it, Modifier.padding(top = 10.dp), color = Color(0xFFE5484D), fontSize = 13.sp) }
    }

    // Choose a project from the existing list (with previews).
    if (pick) {
        // Dismissing only closes the chooser. chosen is kept until the next opening resets it.
        AlertDialog(
            onDismissRequest = { pick = false },
            confirmButton = {
                TextButton(onClick = { pick = false; confirm = true }, enabled = chosen != null) {
                    Text(L("Send", ""))
                }
            },
            dismissButton = { TextButton(onClick = { pick = false }) { Text(L("Cancel", "")) } },
            title = { Text(L("Choose project", "")) },
            text = {
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    // Selection is matched by file rather than object identity, so the highlight
                    // survives a rebuilt projects list.
                    projects.forEach { info ->
                        val sel = chosen?.file == info.file
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(10.dp))
                                .background(if (sel) Ui.accentSoft else Color.Transparent)
                                .clickable { chosen = info }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Each row loads its own preview asynchronously through Thumb.
                            Thumb(info, loadPreview, Modifier.width(88.dp).aspectRatio(16f / 9f))
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(info.name, color = if (sel) Ui.accent else Ui.text, fontSize = 14.sp, maxLines = 1)
                                Text("${info.width}${info.height}${info.fps} ${L("fps","")}", color = Ui.muted, fontSize = 11.sp)
                            }
                        }
                    }
                }
            },
        )
    }

    // Loud final confirmation: the entry cannot be undone from the app.
    val sel = chosen
    // chosen is a delegated var, so it is copied into a local val to get a stable non-null value
    // for the lambdas below.
    if (confirm && sel != null) {
        AlertDialog(
            onDismissRequest = { if (!sending) confirm = false },
            confirmButton = {
                TextButton(onClick = {
                    sending = true
                    error = null
                    scope.launch {
                        // On success the dialog closes and the choice is cleared. On any exception
                        // the message goes to error, and the dialog stays open with the same
                        // project.
                        try {
                            // File bytes are read on the IO dispatcher, and contestEnter is then
                            // called in the launched coroutine.
                            val bytes = withContext(Dispatchers.IO) { projectBytes(sel) }
                            LicenseManager.contestEnter(sel.name, bytes)
                            confirm = false
                            chosen = null
                        } catch (e: Exception) {
                            error = e.message
                        } finally {
                            // Runs after both success and failure, so the buttons are always
                            // re-enabled.
                            sending = false
                        }
                    }
                }, enabled = understood && !sending) { Text(L("Send entry", "")) }
            },
            dismissButton = { TextButton(onClick = { confirm = false }, enabled = !sending) { Text(L("Cancel", "")) } },
            title = { Text(L("Confirm entry", "")) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Reuses Thumb at full width. Its state is keyed by file path and modified
                    // time, so it loads separately from the chooser rows.
                    Thumb(sel, loadPreview, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                    Text(sel.name, Modifier.padding(top = 8.dp), color = Ui.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text("${sel.width}${sel.height}${sel.fps} ${L("fps","")}", color = Ui.muted, fontSize = 12.sp)
                    Column(
                        Modifier.fillMaxWidth().padding(top = 12.dp).clip(RoundedCornerShape(10.dp))
                            .border(1.5.dp, Color(0xFFE5484D), RoundedCornerShape(10.dp)).padding(12.dp),
                    ) {
                        Text(L("Attention: you cannot change the entry", "Внимание: изменить заявку нельзя"), color = Color(0xFFE5484D), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(
                            L("Make sure this is exactly the project you want to send. If you are not sure it is the right file or that it is ready, cancel and check first. You can send a new entry only through technical support.",
                              "Убедитесь, что это именно тот проект, который вы хотите отправить. Если вы не уверены, что это нужный файл или что работа готова, отмените отправку и проверьте. Подать заявку заново можно только через техническую поддержку."),
                            Modifier.padding(top = 4.dp), color = Ui.text, fontSize = 12.sp,
                        )
                    }
                    val ctx = LocalContext.current
                    TextButton({ try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${LicenseManager.serverUrl.trimEnd(*charArrayOf())}/contest")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Exception) { } }, contentPadding = PaddingValues(0.dp)) { Text(L("Contest rules", "Правила конкурса")) }
                    // The whole row toggles the flag, so tapping the text works like tapping the
                    // box.
                    Row(Modifier.fillMaxWidth().padding(top = 2.dp).clickable { understood = !understood }, verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(understood, { understood = it })
                        Text(
                            L("I checked the project, I agree to the contest rules and to showing my work as an example",
                              "Я проверил проект, согласен с правилами конкурса и с показом работы в качестве примера"),
                            Modifier.weight(1f), color = Ui.text, fontSize = 12.sp,
                        )
                    }
                }
            },
        )
    }
}

/**
 * A bordered message card. When action is null no button is drawn, and onAction is never called.
 */
@Composable
private fun Notice(text: String, action: String?, onAction: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Ui.panel)
            .border(1.dp, Ui.line, RoundedCornerShape(14.dp)).padding(16.dp),
    ) {
        Text(text, color = Ui.text, fontSize = 14.sp)
        if (action != null) {
            TextButton(onAction, contentPadding = PaddingValues(0.dp)) { Text(action, color = Ui.accent, fontSize = 13.sp) }
        }
    }
}

@Composable
private fun Thumb(info: ProjectInfo, loadPreview: (File) -> ByteArray, modifier: Modifier) {
    // Starts as null and restarts when the file path or modified time changes, so an edited
    // project gets a fresh preview.
    val bmp = produceState<ImageBitmap?>(null, info.file.path, info.modified) {
        value = withContext(Dispatchers.IO) {
            // Any exception from loadPreview yields null. So does a null from decodeByteArray,
            // which it returns for bytes it cannot decode.
            runCatching {
                val bytes = loadPreview(info.file)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }
    }
    Box(
        modifier.clip(RoundedCornerShape(8.dp)).background(Ui.work),
        contentAlignment = Alignment.Center,
    ) {
        val b = bmp.value
        // Until a bitmap exists, or if loading failed, the box shows the project's dimensions
        // instead.
        if (b != null) {
            Image(b, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        } else {
            Text("${info.width}${info.height}", color = Ui.dim, fontSize = 11.sp)
        }
    }
}
