/*
 * Holds reusable composable content lambdas for the account section's buttons and other slots.
 * Each one is created once, when the file is initialized, so every caller shares the same
 * instance. Most take a RowScope receiver, which matches a button's content row; three take no
 * receiver. Each label written out here passes an English and a Russian string to L, and the
 * unlink actions color their text with Ui.warn.
 */
package app.dalririx.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.dalririx.core.i18n.L
import app.dalririx.ui.theme.Ui

/**
 * This value comes from calling openDeviceListLabel once, at initialization; the other values
 * built by a label function of AccountSectionLabels.kt follow the same pattern.
 */
internal val openDeviceListButtonContent: @Composable RowScope.() -> Unit = openDeviceListLabel()

internal val toSignInButtonContent: @Composable RowScope.() -> Unit = toSignInLabel()

internal val emailFieldLabel: @Composable () -> Unit = emailLabel()

internal val passwordFieldLabel: @Composable () -> Unit = passwordLabel()

internal val forgotPasswordButtonContent: @Composable RowScope.() -> Unit = forgotPasswordLabel()

internal val getProButtonContent: @Composable RowScope.() -> Unit = getProLabel()

internal val confirmedButtonContent: @Composable RowScope.() -> Unit = confirmedLabel()

internal val sendAgainButtonContent: @Composable RowScope.() -> Unit = sendAgainLabel()

internal val paymentsButtonContent: @Composable RowScope.() -> Unit = paymentsLabel()

internal val signOutButtonContent: @Composable RowScope.() -> Unit = signOutLabel()

internal val licenseCodePlaceholder: @Composable () -> Unit = licenseCodePatternLabel()

internal val activateButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = L("Activate", "Активировать"),
        color = Ui.onAccent
    )
}

internal val haveLicenseButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = L("I already have a license", "Лицензия уже есть"))
}

/**
 * The unlink wording uses Ui.warn rather than the default text color, which sets it apart from the
 * neutral Cancel and Check now labels.
 */
internal val unlinkDeviceButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = L("Unlink this device", "Отвязать это устройство"),
        color = Ui.warn
    )
}

internal val unlinkButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = L("Unlink", "Отвязать"),
        color = Ui.warn
    )
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = L("Cancel", "Отмена"))
}

internal val checkNowButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = L("Check now", "Проверить сейчас"))
}

internal val applyServerButtonContent: @Composable RowScope.() -> Unit = applyServerLabel()
