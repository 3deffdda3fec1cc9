/*
 * The workspace's edges: the tool rail (the visible tools; "More" reorders and hides them), the
 * dock tab strips (a tap opens or closes a panel, a long press opens the workspace dialog), the
 * docked panel of a dock and the floating side panel. Docked and floating panels show the same
 * body for each PanelTab.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalririx.core.i18n.L
import app.dalririx.core.workspace.Dock
import app.dalririx.core.workspace.WorkspaceLayout
import app.dalririx.data.AppSettings
import app.dalririx.ui.icons.AnixIcons
import app.dalririx.ui.icons.IconAction
import app.dalririx.ui.theme.Ui
import app.dalririx.ui.workspace.tools.ToolRegistry
import app.dalririx.ui.workspace.tools.ToolbarPrefs
import app.dalririx.ui.workspace.tools.ToolbarState

/**
 * The tools column. A tap picks a tool; a tap on the active tool opens the Tool panel; a long
 * press tells the tool's name.
 */
@Composable
fun ToolRail(vm: WorkspaceViewModel, toolbar: ToolbarState, modifier: Modifier) {
    var customize by remember { mutableStateOf(false) }
    val tool = vm.state.tool
    Column(
        modifier.width(WorkspaceLayout.RAIL.dp).background(Ui.rail).verticalScroll(rememberScrollState()).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        toolbar.visibleTools.forEach { spec ->
            IconAction(
                icon = spec.icon, title = spec.title, active = spec.tool == tool,
                onClick = { if (spec.tool == tool) vm.openTab(PanelTab.TOOL) else vm.editor.tool = spec.tool },
                onLongClick = { vm.editor.showMessage(spec.title) },
            )
        }
        IconAction(icon = AnixIcons.more, title = L("More", "Ещё"), onClick = { customize = true })
    }
    if (customize) ToolbarDialog(toolbar) { customize = false }
}

/** Order and visibility of the rail's tools: a tap shows or hides a tool, the arrow lifts it. */
@Composable
private fun ToolbarDialog(toolbar: ToolbarState, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(L("Tools", "Инструменты")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                val entries = toolbar.entries
                entries.forEachIndexed { i, e ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Chip(ToolRegistry.spec(e.tool).title, e.visible, icon = ToolRegistry.spec(e.tool).icon) {
                            toolbar.update(entries.map { if (it === e) ToolbarPrefs.Entry(e.tool, !e.visible) else it })
                        }
                        if (i > 0) IconAction(icon = AnixIcons.arrowUp, title = L("Up", "Выше"), onClick = {
                            toolbar.update(entries.toMutableList().apply { add(i - 1, removeAt(i)) })
                        })
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text(L("Done", "Готово")) } },
        dismissButton = { TextButton(onClick = { toolbar.reset() }) { Text(L("Reset", "Сбросить")) } },
    )
}

/** Tab icons of [dock]: vertical at the sides, a row at the bottom. */
@Composable
fun DockTabs(vm: WorkspaceViewModel, dock: Dock, modifier: Modifier, onWorkspace: () -> Unit) {
    val tabs = AppSettings.workspace.tabsIn(dock).map { it.tab }
    val content: @Composable () -> Unit = {
        tabs.forEach { t ->
            Column(
                Modifier.padding(2.dp).clip(RoundedCornerShape(8.dp))
                    .background(if (vm.isOpen(t)) Ui.accentSoft else Ui.panel)
                    .combinedClickableCompat(onClick = { vm.toggleTab(t) }, onLongClick = onWorkspace)
                    .padding(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(tabIcon(t), t.title, Modifier.size(20.dp), tint = if (vm.isOpen(t)) Ui.accent else Ui.text)
                Text(t.short, color = Ui.muted, fontSize = 9.sp, maxLines = 1)
            }
        }
    }
    if (dock == Dock.BOTTOM) {
        Row(modifier.height(WorkspaceLayout.TABS.dp).background(Ui.rail), horizontalArrangement = Arrangement.Center) { content() }
    } else {
        Column(modifier.width(WorkspaceLayout.TABS.dp).background(Ui.rail).padding(top = 6.dp)) { content() }
    }
}

private fun tabIcon(t: PanelTab): ImageVector = when (t) {
    PanelTab.TOOL -> AnixIcons.sliders
    PanelTab.COLOR -> AnixIcons.palette
    PanelTab.PROPS -> AnixIcons.props
    PanelTab.LIBRARY -> AnixIcons.library
    PanelTab.SPRITES -> AnixIcons.graphic
}

/** The panel open in [dock]: the layout's width at a side, a fixed height at the bottom. */
@Composable
fun DockPanel(vm: WorkspaceViewModel, dock: Dock, tab: PanelTab) {
    val size = if (dock == Dock.BOTTOM) Modifier.fillMaxWidth().height(WorkspaceLayout.BOTTOM_PANEL.dp)
        else Modifier.fillMaxHeight().width(AppSettings.workspace.rightWidth.dp)
    Box(size.background(Ui.panel)) { PanelBody(vm, tab) }
}

/** A panel floating over the stage, with its title and a close button. */
@Composable
fun SidePanel(vm: WorkspaceViewModel, tab: PanelTab, modifier: Modifier, onClose: () -> Unit) {
    Column(modifier.background(Ui.panel)) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(tab.title, color = Ui.text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, modifier = Modifier.weight(1f))
            IconAction(icon = AnixIcons.close, title = L("Close", "Закрыть"), onClick = onClose)
        }
        Box(Modifier.fillMaxSize()) { PanelBody(vm, tab) }
    }
}

@Composable
private fun PanelBody(vm: WorkspaceViewModel, tab: PanelTab) = when (tab) {
    PanelTab.TOOL -> ToolPanel(vm)
    PanelTab.COLOR -> ColorPanelContent(vm)
    PanelTab.PROPS -> PropsPanel(vm)
    PanelTab.LIBRARY -> LibraryPanel(vm)
    PanelTab.SPRITES -> SpritesPanel(vm)
}
