/*
 * Shows "Create account" while registerState is true and "Sign in" otherwise, gives L the English
 * and Russian text, and colours it Ui.onAccent.
 */
package app.dalririx.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.dalririx.core.i18n.L
import app.dalririx.ui.theme.Ui

@Composable
fun RowScope.SignInButtonLabel(registerState: MutableState<Boolean>) { Text(L(if (registerState.value) "Create account" else "Sign in", if (registerState.value) "Создать аккаунт" else "Войти"), color = Ui.onAccent) }
