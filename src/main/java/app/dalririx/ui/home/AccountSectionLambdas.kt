/*
 * The factories behind the account section's shared label lambdas in
 * ComposableSingletonsAccountSectionKt.kt: each returns the content of one fixed-text slot of
 * AccountSection, numbered in the order the slots appear there (12 to 17 are written out in that
 * file).
 */
package app.dalririx.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.dalririx.core.i18n.L

internal fun accountSectionLambda1(): @Composable RowScope.() -> Unit = { Text(L("Open the device list", "Открыть список устройств")) }

internal fun accountSectionLambda2(): @Composable RowScope.() -> Unit = { Text(L("To sign in", "К входу")) }

internal fun accountSectionLambda3(): @Composable () -> Unit = { Text(L("Email", "Почта")) }

internal fun accountSectionLambda4(): @Composable () -> Unit = { Text(L("Password", "Пароль")) }

internal fun accountSectionLambda5(): @Composable RowScope.() -> Unit = { Text(L("Forgot your password?", "Забыли пароль?")) }

internal fun accountSectionLambda6(): @Composable RowScope.() -> Unit = { Text(L("No license? Get SymoToon Pro", "Нет лицензии? Купить SymoToon Pro")) }

internal fun accountSectionLambda7(): @Composable RowScope.() -> Unit = { Text(L("I have confirmed", "Я подтвердил")) }

internal fun accountSectionLambda8(): @Composable RowScope.() -> Unit = { Text(L("Send again", "Ещё раз")) }

internal fun accountSectionLambda9(): @Composable RowScope.() -> Unit = { Text(L("Payments and invoices", "Платежи и счета")) }

internal fun accountSectionLambda10(): @Composable RowScope.() -> Unit = { Text(L("Sign out", "Выйти")) }

internal fun accountSectionLambda11(): @Composable () -> Unit = { Text("ST-XXXX-XXXX-XXXX") }

internal fun accountSectionLambda18(): @Composable RowScope.() -> Unit = { Text(L("Apply and refresh", "Применить и обновить")) }
