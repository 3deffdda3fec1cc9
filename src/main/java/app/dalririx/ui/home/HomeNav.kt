/*
 * Shared home section held as Compose state, starting at PROJECTS; composables that read it
 * recompose on change.
 */
package app.dalririx.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object HomeNav {
    var section: HomeSection by mutableStateOf(HomeSection.PROJECTS)
}
