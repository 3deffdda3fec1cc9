/*
 * The factories behind the account section's shared label lambdas in AccountSectionContents.kt:
 * each returns the content of one fixed-text slot of AccountSection, named by the text it shows
 * (the other slots' contents are written out in that file).
 */
package app.dalririx.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.dalririx.core.i18n.L

internal fun openDeviceListLabel(): @Composable RowScope.() -> Unit = { Text(L("Open the device list", "Открыть список устройств")) }

internal fun toSignInLabel(): @Composable RowScope.() -> Unit = { Text(L("To sign in", "К входу")) }

internal fun emailLabel(): @Composable () -> Unit = { Text(L("Email", "Почта")) }

internal fun passwordLabel(): @Composable () -> Unit = { Text(L("Password", "Пароль")) }

internal fun forgotPasswordLabel(): @Composable RowScope.() -> Unit = { Text(L("Forgot your password?", "Забыли пароль?")) }

internal fun getProLabel(): @Composable RowScope.() -> Unit = { Text(L("No license? Get SymoToon Pro", "Нет лицензии? Купить SymoToon Pro")) }

internal fun confirmedLabel(): @Composable RowScope.() -> Unit = { Text(L("I have confirmed", "Я подтвердил")) }

internal fun sendAgainLabel(): @Composable RowScope.() -> Unit = { Text(L("Send again", "Ещё раз")) }

internal fun paymentsLabel(): @Composable RowScope.() -> Unit = { Text(L("Payments and invoices", "Платежи и счета")) }

internal fun signOutLabel(): @Composable RowScope.() -> Unit = { Text(L("Sign out", "Выйти")) }

internal fun licenseCodePatternLabel(): @Composable () -> Unit = { Text("ST-XXXX-XXXX-XXXX") }

internal fun applyServerLabel(): @Composable RowScope.() -> Unit = { Text(L("Apply and refresh", "Применить и обновить")) }
