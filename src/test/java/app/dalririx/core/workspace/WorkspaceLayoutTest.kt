/*
 * Tests WorkspaceLayout's JSON storage, normalized and fit. mine is derived from STANDARD with a
 * quoted name, the tools and timeline moved, three panels redocked and two docks opened, so a
 * round trip has many non-default fields to keep. normalized must move each misplaced part to a
 * dock where it can show and clamp sizes. fit must drop open panels until the stage still has
 * room.
 */
package app.dalririx.core.workspace

import app.dalririx.core.workspace.Dock.BOTTOM
import app.dalririx.core.workspace.Dock.HIDDEN
import app.dalririx.core.workspace.Dock.LEFT
import app.dalririx.core.workspace.Dock.RIGHT
import app.dalririx.core.workspace.Dock.TOP
import app.dalririx.core.workspace.PanelKind.COLOR
import app.dalririx.core.workspace.PanelKind.LIBRARY
import app.dalririx.core.workspace.PanelKind.PROPS
import app.dalririx.core.workspace.PanelKind.TOOL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WorkspaceLayoutTest {
    /**
     * The quotes in the name exercise string escaping in encode.
     */
    private val mine = WorkspaceLayout.STANDARD.copy(name = "Draw \"big\"", preset = null, tools = RIGHT, strip = false,
        timeline = TOP, timelineRows = 0, rightWidth = 340,
        panels = WorkspaceLayout.STANDARD.panels + mapOf(TOOL to LEFT, PROPS to BOTTOM, LIBRARY to HIDDEN),
        open = mapOf(LEFT to TOOL, BOTTOM to PROPS))

    @Test fun storedAndReadBack() {
        assertEquals(mine, WorkspaceLayout.parse(mine.toJson().encode()))
        val list = listOf(WorkspaceLayout.STANDARD, mine)
        assertEquals(list, WorkspaceLayout.parseList(WorkspaceLayout.encodeList(list)))
        // broken text gives no layout; a broken entry of a list is left out
        assertNull(WorkspaceLayout.parse("{\"name\":"))
        assertNull(WorkspaceLayout.parse(null))
        // The first entry holds only tools and is dropped, while the full entry after it survives.
        assertEquals(listOf(mine), WorkspaceLayout.parseList("[{\"tools\":\"LEFT\"}, ${mine.toJson().encode()}]"))
        // Text that cannot parse as a list gives an empty list rather than null.
        assertEquals(emptyList<WorkspaceLayout>(), WorkspaceLayout.parseList("[1,"))
    }

    @Test fun normalizedPutsEveryPartWhereItCanShow() {
        val n = mine.copy(tools = TOP, timeline = LEFT, timelineRows = 150, rightWidth = 20,
            panels = mapOf(TOOL to TOP, COLOR to LEFT), open = mapOf(BOTTOM to TOOL, LEFT to PROPS, RIGHT to COLOR)).normalized()
        // The tools cannot stay at TOP nor the timeline at LEFT, so both end HIDDEN. Rows of 150
        // clamp to 99 and a width of 20 rises to 200.
        assertEquals(HIDDEN, n.tools)
        assertEquals(HIDDEN, n.timeline)
        assertEquals(99, n.timelineRows)
        assertEquals(200, n.rightWidth)
        assertEquals(listOf(TOOL), n.tabsIn(BOTTOM))
        assertEquals(listOf(COLOR), n.tabsIn(LEFT))
        // PROPS is missing from panels and ends RIGHT. Of the open entries, only BOTTOM to TOOL
        // names a panel docked there, so LEFT to PROPS and RIGHT to COLOR go.
        assertEquals(RIGHT, n.dockOf(PROPS))
        assertEquals(mapOf(BOTTOM to TOOL), n.open)
        // sameArrangement ignores name and preset but not strip.
        assertTrue(n.sameArrangement(n.copy(name = "other", preset = "x")))
        assertFalse(n.sameArrangement(n.copy(strip = true)))
    }

    @Test fun fitKeepsTheStageOnANarrowScreen() {
        val two = mine.copy(panels = mine.panels + (COLOR to RIGHT))
        val open = listOf(RIGHT to COLOR, LEFT to TOOL, BOTTOM to PROPS)
        // wide and tall: every open panel shows
        assertEquals(mapOf(BOTTOM to PROPS, LEFT to TOOL, RIGHT to COLOR), two.fit(1600, 1000, open))
        // a phone: only the current panel
        assertEquals(mapOf(BOTTOM to PROPS), two.fit(400, 700, open))
        // room for one side panel beside the current bottom one
        assertEquals(mapOf(BOTTOM to PROPS, LEFT to TOOL), two.fit(1000, 1000, open))
        // an entry whose panel docks elsewhere now is skipped
        assertEquals(mapOf(LEFT to TOOL), two.fit(400, 700, listOf(RIGHT to PROPS, LEFT to TOOL)))
    }
}
