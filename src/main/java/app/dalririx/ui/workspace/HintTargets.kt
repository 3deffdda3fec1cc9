package app.dalririx.ui.workspace

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

/** Реестр «подсвечиваемых» элементов интерфейса: имя цели → её прямоугольник на экране. */
object HintTargets { val rects = mutableStateMapOf<String, Rect>() }
