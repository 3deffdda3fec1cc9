package app.dalririx.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.dalririx.core.i18n.L

@Composable
fun RowScope.SignInSwitchLabel(registerState: MutableState<Boolean>) { Text(L(if (registerState.value) "I have an account" else "Create an account", if (registerState.value) "У меня есть аккаунт" else "Создать аккаунт")) }
