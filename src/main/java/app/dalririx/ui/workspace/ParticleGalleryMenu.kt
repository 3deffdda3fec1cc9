/*
 * Shows a Material 3 dropdown for one particle gallery entry, opened and closed through a shared
 * boolean state.
 */
package app.dalririx.ui.workspace

import android.content.Context
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.dalririx.format.MyParticlesStore

// Dropdown menu for a single gallery entry; dismissing it collapses the menu.
internal class ParticleGalleryMenu(
    private val menuState: MutableState<Boolean>,
    private val vm: WorkspaceViewModel,
    private val entry: MyParticlesStore.Entry,
    private val context: Context,
    private val renamingState: MutableState<MyParticlesStore.Entry?>,
) {

    /**
     * The invoke operator lets an instance be called like a composable function.
     */
    @Composable
    operator fun invoke() {
        // Visibility reads menuState.value directly and keeps no local copy.
        DropdownMenu(
            expanded = menuState.value,
            onDismissRequest = { menuState.value = false },
        ) {
            // The items get the same state objects, so their changes reach this menu.
            MyParticlesMenuItems(vm, entry, context, menuState, renamingState)(this)
        }
    }
}
