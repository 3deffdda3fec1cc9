/*
 * Builds the account screen for the license system. It reads LicenseManager's state (mode, lease,
 * login flags, busy, last error, device id) each time it composes, and its buttons launch
 * LicenseManager's suspend calls in coroutine scopes tied to the composition. AccountSection
 * starts one sync, shows StatusCard and any last error, then shows either SignIn or SignedIn based
 * on loggedIn, and adds DebugServer only in debuggable builds. Card is the shared panel wrapper
 * for every block. Most actions are disabled while LicenseManager.busy is true, so this screen
 * never starts a second request while one is running.
 */
package app.dalririx.ui.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.i18n.L
import app.dalririx.core.json.JsonValue
import app.dalririx.core.license.LicenseMode
import app.dalririx.license.LicenseManager
import app.dalririx.ui.theme.Ui
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

@Composable
fun AccountSection() {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // LaunchedEffect with a Unit key runs once each time the screen enters composition, not on
    // every recomposition, so opening the screen starts one sync and leaving and coming back
    // starts another.
    LaunchedEffect(Unit) { LicenseManager.sync() }

    // The URL is plain string concatenation, so every path passed in must begin with a slash, for
    // example serverUrl + "/account/devices". Any exception from startActivity is swallowed, so a
    // device with no app for the link does nothing instead of crashing.
    fun openSite(path: String) {
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(LicenseManager.serverUrl + path))
            )
        } catch (_: Exception) {
            // нет подходящего обработчика ссылок
        }
    }

    // verticalScroll lets the column scroll on short screens, and widthIn caps it at 640dp so
    // panels do not stretch across wide displays.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .widthIn(max = 640.dp),
    ) {
        Text(
            L("Account", "Аккаунт"),
            color = Ui.text,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            L(
                "SymoToon Pro is a one-time purchase for up to two devices. Projects are always stored on the device and do not depend on the license.",
                "SymoToon Pro покупается один раз и работает на двух устройствах. Проекты всегда хранятся на устройстве и не зависят от лицензии.",
            ),
            color = Ui.muted,
            fontSize = 13.sp,
            modifier = Modifier.padding(bottom = 12.dp, top = 4.dp),
        )

        StatusCard()
        // The error is copied into a local once, so the null check and the Text read the same
        // value in this composition.
        val ledgerError = LicenseManager.lastError
        if (ledgerError != null) {
            Text(
                ledgerError,
                color = Ui.warn,
                fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 8.dp),
            )
            // достигнут лимит устройств — ссылка на список устройств
            if (LicenseManager.lastErrorCode == "DEVICE_LIMIT_REACHED") {
                // The code is matched as an exact string, so any other error code shows only the
                // message and no button.
                OutlinedButton(onClick = { openSite("/account/devices") }) {
                    Text(L("Open the device list", "Открыть список устройств"))
                }
            }
        }

        // Only one of the two forms is ever shown, chosen by loggedIn. Each form keeps its own
        // remembered state, which is lost when the other form takes its place.
        if (!LicenseManager.loggedIn) {
            SignIn(
                onForgot = { openSite("/forgot") },
                onBuy = { openSite("/") },
            )
        } else {
            // A function reference hands the local openSite to SignedIn, so both forms build links
            // the same way.
            SignedIn(openSite = ::openSite)
        }

        // поле выбора сервера — только в отладочной сборке
        if (LicenseManager.isDebuggable) DebugServer()

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Card is the shared panel. Modifier order matters here: the 6dp vertical padding comes before
 * clip and background, so it becomes the gap outside the panel, while the 14dp padding after the
 * border is the space inside it. clip and border use the same 12dp shape so their corners line up.
 */
@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Ui.panel)
            .border(1.dp, Ui.line, RoundedCornerShape(12.dp))
            .padding(14.dp),
        content = content,
    )
}

@Composable
private fun StatusCard() {
    val mode = LicenseManager.mode
    val lease = LicenseManager.lease
    // The formatter is remembered so it is not rebuilt on each recomposition. It uses the default
    // locale, with a medium date and a short time.
    val df = remember { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) }
    Card {
        // This when has no else branch, so it must list every LicenseMode. The second value of
        // each pair sets the title colour.
        val (title, tone) = when (mode) {
            LicenseMode.FULL -> L("Pro is on", "Pro включён") to Ui.accent
            LicenseMode.GRACE -> L("Pro is on (offline)", "Pro включён (без связи)") to Ui.accent
            LicenseMode.EXPIRED -> L("The license needs a check", "Лицензию нужно проверить") to Ui.warn
            LicenseMode.REVOKED -> L("This device is unlinked", "Это устройство отвязано") to Ui.warn
            LicenseMode.FREE -> L("Free version", "Бесплатная версия") to Ui.text
        }
        Text(title, color = tone, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        val details = when (mode) {
            // lastSync and expiresAt are treated as seconds since the epoch and multiplied by 1000
            // because Date takes milliseconds. This branch reads lease with !!, so it relies on
            // lease being set whenever mode is FULL.
            LicenseMode.FULL ->
                L("Checked with the server: ", "Проверено на сервере: ") +
                    df.format(Date(LicenseManager.lastSync * 1000)) + ". " +
                    L("Works without internet until ", "Работает без интернета до ") +
                    df.format(Date(lease!!.expiresAt * 1000)) +
                    L("; the app renews it on its own.", "; приложение продлит само.")
            // The end time shown is the lease end plus the grace period. For example, with
            // graceSeconds = 86400 the time shown is exactly one day after expiresAt.
            LicenseMode.GRACE ->
                L("The server could not be reached. Pro keeps working until ", "Сервер недоступен. Pro продолжит работать до ") +
                    df.format(Date((lease!!.expiresAt + lease.graceSeconds) * 1000)) +
                    L(". Connect to the internet to renew.", ". Подключитесь к интернету, чтобы продлить.")
            // needsLogin decides which hint appears, so an expired session asks the user to sign
            // in again instead of asking for a connection.
            LicenseMode.EXPIRED ->
                if (LicenseManager.needsLogin)
                    L("The session has expired. Sign in again to renew the license. Your projects are safe.", "Сессия истекла. Войдите снова, чтобы продлить лицензию. Проекты в сохранности.")
                else
                    L("Connect to the internet so the app can check the license. Your projects are safe.", "Подключитесь к интернету, чтобы приложение проверило лицензию. Проекты в сохранности.")
            LicenseMode.REVOKED ->
                L("The license was removed from this device (unlinked in the account or revoked). Projects stay on the device.", "Лицензия снята с этого устройства (отвязано в кабинете или отозвано). Проекты остаются на устройстве.")
            LicenseMode.FREE ->
                L("Sign in and enter a license code, or sign in to an account that already has a license.", "Войдите и введите лицензионный код или войдите в аккаунт, где лицензия уже есть.")
        }
        Text(
            details,
            color = Ui.muted,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

@Composable
private fun SignIn(onForgot: () -> Unit, onBuy: () -> Unit) {
    val scope = rememberCoroutineScope()
    // register switches between the sign-in and sign-up forms, and sent replaces both with the
    // email-confirmation notice. All four values are local and reset whenever SignIn leaves
    // composition.
    var register by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var sent by remember { mutableStateOf(false) }

    Card {
        Text(
            if (register) L("Create an account", "Регистрация") else L("Sign in", "Вход"),
            color = Ui.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // return@Card leaves only the Card content lambda, so the fields and buttons below are
        // skipped while the notice is shown.
        if (sent) {
            Text(
                L("Check your email: open the link to confirm the address, then sign in here.", "Проверьте почту: откройте ссылку, чтобы подтвердить адрес, затем войдите здесь."),
                color = Ui.text,
                fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 8.dp),
            )
            // Clearing both flags returns the user to the sign-in form. email and password are
            // kept, so the user can sign in right away.
            TextButton(onClick = { sent = false; register = false }) { Text(L("To sign in", "К входу")) }
            return@Card
        }
        // take(254) caps the input length, so pasted text longer than that is cut off silently.
        OutlinedTextField(
            value = email,
            onValueChange = { email = it.take(254) },
            label = { Text(L("Email", "Почта")) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        )
        // Passwords are capped at 200 characters in the same way, and PasswordVisualTransformation
        // only masks what is displayed, not the stored value.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it.take(200) },
            label = { Text(L("Password", "Пароль")) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        )
        if (register) {
            Text(
                L("At least 8 characters.", "Не короче 8 символов."),
                color = Ui.muted,
                fontSize = 12.sp,
            )
        }
        Row(modifier = Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The if expression is the right operand of >=, so the minimum password length is 8
            // when registering and 1 when signing in. For example, "a@b" with a 7-character
            // password enables Sign in but not Create account. Only register's Boolean result is
            // kept, in sent. login's result is not used here; the form switches when loggedIn
            // changes.
            Button(
                enabled = !LicenseManager.busy && email.contains('@') &&
                    password.length >= if (register) 8 else 1,
                colors = ButtonDefaults.buttonColors(containerColor = Ui.accent),
                onClick = { scope.launch { if (register) sent = LicenseManager.register(email, password) else LicenseManager.login(email, password) } },
            ) { Text(if (register) L("Create account", "Зарегистрироваться") else L("Sign in", "Войти")) }
            // Switching modes keeps whatever is already typed in both fields.
            TextButton(onClick = { register = !register }) {
                Text(if (register) L("Already have an account?", "Уже есть аккаунт?") else L("No account? Create one", "Нет аккаунта? Создайте"))
            }
        }
        // The password-reset link is only offered in sign-in mode.
        if (!register) {
            TextButton(onClick = onForgot) { Text(L("Forgot your password?", "Забыли пароль?")) }
        }
        TextButton(onClick = onBuy) { Text(L("No license? Get SymoToon Pro", "Нет лицензии? Купить SymoToon Pro")) }
    }
}

@Composable
private fun SignedIn(openSite: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    // devices stays null until the first successful load. The null case also decides whether the
    // button reads Show or Refresh. confirmUnlink drives the two-step unlink prompt.
    var devices by remember { mutableStateOf<List<JsonValue.Obj>?>(null) }
    var confirmUnlink by remember { mutableStateOf(false) }
    val mode = LicenseManager.mode

    Card {
        // A null email shows as an empty title instead of failing.
        Text(LicenseManager.email ?: "", color = Ui.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (!LicenseManager.emailVerified) {
            Text(
                L("The email address is not confirmed yet. Open the link from the email; then tap \"I have confirmed\".", "Адрес почты ещё не подтверждён. Откройте ссылку из письма, затем нажмите «Я подтвердил»."),
                color = Ui.warn,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
            Row {
                // Both verification buttons are disabled while busy, so a status check and a
                // resend cannot overlap from here.
                TextButton(onClick = { scope.launch { LicenseManager.verifyStatus() } }, enabled = !LicenseManager.busy) {
                    Text(L("I have confirmed", "Я подтвердил"))
                }
                TextButton(onClick = { scope.launch { LicenseManager.resendVerification() } }, enabled = !LicenseManager.busy) {
                    Text(L("Send again", "Ещё раз"))
                }
            }
        }
        if (LicenseManager.needsLogin) {
            Text(
                L("The session has expired: sign out and sign in again.", "Сессия истекла: выйдите и войдите снова."),
                color = Ui.warn,
                fontSize = 13.sp,
            )
        }
        Row(modifier = Modifier.padding(top = 6.dp)) {
            TextButton(onClick = { openSite("/account") }) { Text(L("Payments and invoices", "Платежи и счета")) }
            TextButton(onClick = { scope.launch { LicenseManager.logout() } }, enabled = !LicenseManager.busy) { Text(L("Sign out", "Выйти")) }
        }
    }

    // ввод кода: для этой установки ещё не активированной лицензии
    val needsCode = (mode == LicenseMode.FREE || mode == LicenseMode.REVOKED) ||
        LicenseManager.deviceId == null
    // The code card appears in FREE or REVOKED mode, and also in any mode when deviceId is null.
    // For example, EXPIRED with no deviceId still shows it.
    if (needsCode) {
        Card {
            Text(
                L("License code", "Лицензионный код"),
                color = Ui.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Each edit is upper-cased, cut down to letters, digits, dashes and spaces, then
            // capped at 40 characters. For example, "st-ab12_cd" becomes "ST-AB12CD".
            // isLetterOrDigit accepts Unicode letters, not just Latin ones.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.uppercase().filter { c -> c.isLetterOrDigit() || c == '-' || c == ' ' }.take(40) },
                placeholder = { Text("ST-XXXX-XXXX-XXXX") },
                singleLine = true,
                textStyle = TextStyle(fontFamily = FontFamily.Monospace),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, autoCorrectEnabled = false),
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            )
            Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only letters and digits count toward the limit, so "ABCDE-FGHIJ-KLMNO-PQRST"
                // counts as 20 and enables the button. redeem receives the code as typed and drops
                // only its spaces.
                val clean = code.count { it.isLetterOrDigit() }
                Button(
                    enabled = !LicenseManager.busy && clean >= 20,
                    colors = ButtonDefaults.buttonColors(containerColor = Ui.accent),
                    onClick = { scope.launch { LicenseManager.redeem(code) } },
                ) { Text(L("Activate", "Активировать")) }
                Spacer(Modifier.width(8.dp))
                // This path lets a device link to a license the account already holds without
                // entering a code.
                OutlinedButton(
                    enabled = !LicenseManager.busy,
                    onClick = { scope.launch { LicenseManager.checkLicenses() } },
                ) { Text(L("I already have a license", "Лицензия уже есть")) }
            }
            Text(
                L("The code comes by email after the purchase. For a second device, just sign in and tap \"I already have a license\".", "Код приходит на почту после покупки. На втором устройстве достаточно войти и нажать «Лицензия уже есть»."),
                color = Ui.muted,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }

    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                L("Devices", "Устройства"),
                modifier = Modifier.weight(1f),
                color = Ui.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The list changes only when r.ok is true, so a failed request keeps the previous
            // list. If the data is not an object, devices becomes null and the list hides again.
            // Array entries that are not objects are dropped by filterIsInstance.
            TextButton(
                onClick = {
                    scope.launch {
                        val r = LicenseManager.listDevices()
                        if (r.ok) {
                            devices = ((r.data as? JsonValue.Obj)?.arr("devices"))
                                ?.filterIsInstance<JsonValue.Obj>()
                        }
                    }
                },
                enabled = !LicenseManager.busy,
            ) {
                Text(if (devices == null) L("Show", "Показать") else L("Refresh", "Обновить"))
            }
        }
        // Entries with status "revoked" are hidden. An entry with no status gives null, which is
        // not "revoked", so it is still listed.
        devices?.let { list ->
            val live = list.filter { it.str("status") != "revoked" }
            if (live.isEmpty()) {
                Text(L("No linked devices.", "Подключённых устройств нет."), color = Ui.muted, fontSize = 13.sp)
            }
            live.forEach { d ->
                val self = d.str("id") == LicenseManager.deviceId
                // This device is found by comparing each entry's id with LicenseManager.deviceId,
                // and a missing name shows as empty text.
                Text(
                    (d.str("name") ?: "") + if (self) L("  (this device)", "  (это устройство)") else "",
                    color = Ui.text,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
                // Only the first 16 characters of the server's last_seen_at string are shown, with
                // " UTC" appended. A missing value shows just the label and " UTC".
                Text(
                    L("Last sync: ", "Последняя связь: ") + (d.str("last_seen_at")?.take(16) ?: "") + " UTC",
                    color = Ui.muted,
                    fontSize = 12.sp,
                )
            }
            Text(
                L("To unlink another device, use the account on the website.", "Отвязать другое устройство можно в кабинете на сайте."),
                color = Ui.muted,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        // отвязка этого устройства — с подтверждением
        if (LicenseManager.deviceId != null && mode != LicenseMode.REVOKED) {
            // Two steps, so one accidental tap cannot release the device slot.
            if (!confirmUnlink) {
                TextButton(onClick = { confirmUnlink = true }) { Text(L("Unlink this device", "Отвязать это устройство")) }
            } else {
                Column {
                    Text(
                        L("The slot is freed and Pro turns off on this device. Projects stay.", "Слот освободится, Pro на этом устройстве выключится. Проекты останутся."),
                        color = Ui.text,
                        fontSize = 13.sp,
                    )
                    Row {
                        TextButton(
                            enabled = !LicenseManager.busy,
                            onClick = {
                                scope.launch {
                                    // The steps run in order inside one coroutine: unlink, close
                                    // the prompt, then reload the list so it reflects the unlink.
                                    // The reload runs whatever unlink returned, and like the Show
                                    // button it replaces the list only on r.ok.
                                    LicenseManager.unlinkThisDevice()
                                    confirmUnlink = false
                                    val r = LicenseManager.listDevices()
                                    if (r.ok) {
                                        devices = ((r.data as? JsonValue.Obj)?.arr("devices"))
                                            ?.filterIsInstance<JsonValue.Obj>()
                                    }
                                }
                            },
                        ) { Text(L("Unlink", "Отвязать")) }
                        TextButton(onClick = { confirmUnlink = false }) { Text(L("Cancel", "Отмена")) }
                    }
                }
            }
        }
        // A forced check is offered only in the modes that hold a lease (FULL, GRACE, EXPIRED).
        // FREE and REVOKED get the code card instead.
        if (LicenseManager.mode == LicenseMode.FULL || LicenseManager.mode == LicenseMode.GRACE || LicenseManager.mode == LicenseMode.EXPIRED) {
            TextButton(onClick = { scope.launch { LicenseManager.sync(force = true) } }, enabled = !LicenseManager.busy) {
                Text(L("Check the license now", "Проверить лицензию сейчас"))
            }
        }
    }
}

/**
 * Выбор сервера лицензий — только для отладочных сборок.
 */
@Composable
private fun DebugServer() {
    // url is seeded from serverUrl once, so later changes to serverUrl are not shown while this
    // card stays composed.
    var url by remember { mutableStateOf(LicenseManager.serverUrl) }
    Card {
        Text(
            L("Server address (debug build only)", "Адрес сервера (только отладочная сборка)"),
            color = Ui.muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // trim runs on every edit, so a leading or trailing space is removed as soon as it is
        // typed, and the text is capped at 200 characters.
        OutlinedTextField(
            value = url,
            onValueChange = { url = it.trim().take(200) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        )
        Text(
            L("For example http://192.168.1.10:8080 (the computer running docker compose). The key is taken from this server.", "Например http://192.168.1.10:8080 (компьютер, где запущен docker compose). Ключ берётся у этого сервера."),
            color = Ui.muted,
            fontSize = 12.sp,
        )
        // Typing alone changes nothing. The address is handed to setDebugServer only when this
        // button is tapped.
        TextButton(onClick = { LicenseManager.setDebugServer(url) }) {
            Text(L("Apply and refresh", "Применить и обновить"))
        }
    }
}
