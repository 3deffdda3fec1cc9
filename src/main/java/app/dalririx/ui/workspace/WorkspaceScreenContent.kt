/*
 * Lays out the editing workspace inside a BoxWithConstraints scope. A column holds an optional top
 * or bottom timeline, then a row with the left dock, the stage and the right dock, then the bottom
 * dock. WorkspaceLayout decides where the timeline, the tool rail and the dock tabs sit. Its fit
 * result, computed from the available size and the open panels, picks which panel each dock shows.
 * Every dock tab strip and the top bar open the workspace dialog the same way, by setting the
 * shared workspaceDialog flag to true. The tour card and hints overlay are emitted last,
 * so they draw over everything.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import app.dalririx.core.editor.EditorState
import app.dalririx.core.workspace.Dock
import app.dalririx.core.workspace.WorkspaceLayout
import app.dalririx.data.AppSettings
import app.dalririx.ui.theme.Ui
import app.dalririx.ui.workspace.tools.ToolbarState

class WorkspaceScreenContent(
    private val ws: WorkspaceLayout,
    private val vm: WorkspaceViewModel,
    private val hints: HintsState,
    private val toolbar: ToolbarState,
    private val workspaceDialog: MutableState<Boolean>,
    private val openProjects: List<String>,
    private val onHome: () -> Unit,
    private val onSwitchProject: (Int) -> Unit,
    private val onExport: () -> Unit,
    private val onCloseProject: (Int) -> Unit,
    private val editorState: EditorState,
) {
    /**
     * Needs the constraints scope so the maximum size is known. Its dp values are truncated to
     * whole numbers before fitting, so 1280.7dp becomes 1280.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // The map is keyed by Dock. A dock with tabs but no entry in the map shows only its tab
        // strip and no open panel.
        val map = ws.fit(boxScope.maxWidth.value.toInt(), boxScope.maxHeight.value.toInt(), vm.openPanels)
        Column(Modifier.fillMaxSize()) {
            // Timeline sitting in a top/bottom dock spans the full width.
            if (ws.timeline == Dock.TOP) TimelineBar(vm, Modifier.fillMaxWidth().hintTarget("timeline"))
            Row(Modifier.weight(1f).fillMaxWidth()) {
                // Left dock: the tab icons, then the open panel beside them.
                if (ws.tools == Dock.LEFT) ToolRail(vm, toolbar, Modifier.fillMaxHeight().hintTarget("tools"))
                // The left tab strip and its panel appear only when the layout assigns tabs to the
                // left dock. The panel is placed to the right of the icons.
                if (ws.tabsIn(Dock.LEFT).isNotEmpty()) {
                    DockTabs(vm, Dock.LEFT, Modifier.fillMaxHeight(), { workspaceDialog.value = true })
                    map[Dock.LEFT]?.let { DockPanel(vm, Dock.LEFT, it.tab) }
                }
                // Weight 1 gives the stage all the width left over after the docks and tool rails.
                // Children of this Box stack in order, so later overlays draw above earlier ones.
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    Stage(vm, Modifier.fillMaxSize().hintTarget("stage"))
                    GuidesOverlay(vm)
                    if (AppSettings.rulers) Rulers(vm)
                    TopBar(vm, toolbar, openProjects, onHome, onSwitchProject, onExport, Modifier.align(Alignment.TopCenter).padding(8.dp).hintTarget("topbar"), onCloseProject, { workspaceDialog.value = true })
                    // The strip sits 58dp down, below the top bar. The bars that follow move down
                    // another 50dp, to 108dp, while the strip is visible so they do not overlap
                    // it.
                    if (toolbar.stripVisible) ToolStrip(vm, Modifier.align(Alignment.TopCenter).padding(start = 8.dp, top = 58.dp, end = 8.dp,).hintTarget("strip"), { toolbar.toggleStrip() })
                    ParticleDrawingBar(vm, Modifier.align(Alignment.TopCenter).padding(start = 8.dp, top = if (toolbar.stripVisible) 108.dp else 58.dp, end = 8.dp,))
                    SceneBar(vm, Modifier.align(Alignment.TopStart).padding(start = 8.dp, top = if (toolbar.stripVisible) 108.dp else 58.dp,))
                    SelectionBar(vm, Modifier.align(Alignment.BottomCenter).padding(8.dp))
                    EyeLoupe(vm)
                    vm.menuAt?.let { StageMenu(vm, it) }
                    if (vm.textEdit != null) {
                        TextEditBar(vm, Modifier.align(Alignment.TopCenter).padding(
                            start = 12.dp, top = if (toolbar.stripVisible) 108.dp else 58.dp, end = 12.dp,))
                    }
                    ExportProgress(vm, Modifier.align(Alignment.TopEnd)
                        .padding(top = 58.dp, end = 8.dp,))
                    StageBadges(vm, Modifier.align(Alignment.BottomStart).padding(8.dp))
                    ModifierButtons(vm, Modifier.align(Alignment.BottomEnd).padding(10.dp))
                    // Reading these into locals lets a single null check cover both values before
                    // the mapping uses them.
                    val busyAt = vm.busyAt
                    val view = vm.localView()
                    if (busyAt != null && view != null) {
                        // Spinner centred on the busy point, mapped into view coordinates.
                        val at = view.apply(busyAt)
                        // The offset lambda runs at placement time and shifts the spinner up and
                        // left by half its 36dp size, so its centre is the mapped point.
                        CircularProgressIndicator(Modifier.offset { IntOffset(at.x.toInt() - 18.dp.roundToPx(), at.y.toInt() - 18.dp.roundToPx()) }.size(36.dp),
                            color = Ui.accent, strokeWidth = 3.dp,)
                    }
                    // The message comes from editorState, but dismissing it clears it through
                    // vm.editor.
                    editorState.message?.let { msg ->
                        Snack(msg, Modifier.align(Alignment.BottomCenter).padding(bottom = 56.dp), onDismiss = { vm.editor.clearMessage() })
                    }
                    // Floating panel sits over the canvas at the right edge.
                    vm.floating?.let { tab ->
                        SidePanel(vm, tab,
                            Modifier.align(Alignment.CenterEnd)
                                .width(ws.rightWidth.dp).fillMaxHeight().padding(vertical = 6.dp,)
                                .clip(RoundedCornerShape(12.dp)).border(1.dp, Ui.line, RoundedCornerShape(12.dp),), onClose = { vm.closeTab(tab) },)
                    }
                }
                if (ws.tabsIn(Dock.RIGHT).isNotEmpty()) {
                    // On the right, the panel comes before the tab strip. This mirrors the left
                    // dock and keeps the icons on the outer edge.
                    Row(Modifier.fillMaxHeight().hintTarget("panels")) {
                        map[Dock.RIGHT]?.let { DockPanel(vm, Dock.RIGHT, it.tab) }
                        DockTabs(vm, Dock.RIGHT, Modifier.fillMaxHeight(), { workspaceDialog.value = true })
                    }
                }
                if (ws.tools == Dock.RIGHT) ToolRail(vm, toolbar, Modifier.fillMaxHeight().hintTarget("tools"))
            }
            if (ws.tabsIn(Dock.BOTTOM).isNotEmpty()) {
                map[Dock.BOTTOM]?.let { DockPanel(vm, Dock.BOTTOM, it.tab) }
                DockTabs(vm, Dock.BOTTOM, Modifier.fillMaxWidth(), { workspaceDialog.value = true })
            }
            if (ws.timeline == Dock.BOTTOM) TimelineBar(vm, Modifier.fillMaxWidth().hintTarget("timeline"))
        }
        // The tour card shows only while hints are inactive. HintsOverlay is always composed,
        // filling the screen on top.
        if (!hints.active) TourCard(vm, toolbar.stripVisible)
        HintsOverlay(hints, Modifier.fillMaxSize())
    }
}
