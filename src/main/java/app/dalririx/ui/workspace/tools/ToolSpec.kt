package app.dalririx.ui.workspace.tools

import androidx.compose.ui.graphics.vector.ImageVector
import app.dalririx.core.editor.Tool

/** Static palette facts for one tool: its icon, full and short labels,
 *  whether it has options, and whether it is visible by default. */
data class ToolSpec(
    val tool: Tool,
    val icon: ImageVector,
    val title: String,
    val short: String,
    val hasOptions: Boolean,
    val defaultVisible: Boolean = true,
)
