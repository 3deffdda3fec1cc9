package app.dalririx.ui.home

import app.dalririx.data.ProjectInfo

/** No-op per-project callback; ignores the project and returns null. */
internal val NoOpProjectAction: (ProjectInfo) -> Nothing? = { null }
