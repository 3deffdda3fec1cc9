package app.dalririx.ui.workspace
