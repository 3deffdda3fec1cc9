package app.dalririx.ui.workspace

import app.dalririx.core.workspace.PanelKind

/** Size limit for a single media blob: 80 MiB. */
private const val MAX_MEDIA_BYTES = 80L * 1024 * 1024

/** UI panel → PanelKind of the same name. */
val PanelTab.kind: PanelKind
    get() = PanelKind.valueOf(name)

/** PanelKind → UI panel of the same name. */
val PanelKind.tab: PanelTab
    get() = PanelTab.valueOf(name)
