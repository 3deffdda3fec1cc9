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
 * This value comes from calling accountSectionLambda1 once, at initialization; the other numbered
 * values follow the same pattern.
 */
internal val accountLambda1: @Composable RowScope.() -> Unit = accountSectionLambda1()

internal val accountLambda2: @Composable RowScope.() -> Unit = accountSectionLambda2()

internal val accountLambda3: @Composable () -> Unit = accountSectionLambda3()

internal val accountLambda4: @Composable () -> Unit = accountSectionLambda4()

internal val accountLambda5: @Composable RowScope.() -> Unit = accountSectionLambda5()

internal val accountLambda6: @Composable RowScope.() -> Unit = accountSectionLambda6()

internal val accountLambda7: @Composable RowScope.() -> Unit = accountSectionLambda7()

internal val accountLambda8: @Composable RowScope.() -> Unit = accountSectionLambda8()

internal val accountLambda9: @Composable RowScope.() -> Unit = accountSectionLambda9()

internal val accountLambda10: @Composable RowScope.() -> Unit = accountSectionLambda10()

internal val accountLambda11: @Composable () -> Unit = accountSectionLambda11()

internal val activateButtonContent: @Composable RowScope.() -> Unit = { ->
    Text(
        text = L("Activate", "Активировать"),
        color = Ui.onAccent
    )
}

internal val haveLicenseButtonContent: @Composable RowScope.() -> Unit = { ->
    Text(text = L("I already have a license", "Лицензия уже есть"))
}

/**
 * The unlink wording uses Ui.warn rather than the default text color, which sets it apart from the
 * neutral Cancel and Check now labels.
 */
internal val unlinkDeviceButtonContent: @Composable RowScope.() -> Unit = { ->
    Text(
        text = L("Unlink this device", "Отвязать это устройство"),
        color = Ui.warn
    )
}

internal val unlinkButtonContent: @Composable RowScope.() -> Unit = { ->
    Text(
        text = L("Unlink", "Отвязать"),
        color = Ui.warn
    )
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = { ->
    Text(text = L("Cancel", "Отмена"))
}

internal val checkNowButtonContent: @Composable RowScope.() -> Unit = { ->
    Text(text = L("Check now", "Проверить сейчас"))
}

internal val accountLambda18: @Composable RowScope.() -> Unit = accountSectionLambda18()
