/*
 * Draws a round swatch previewing a theme preset's base and accent colours.
 */
package app.dalririx.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.dalririx.core.theme.ThemePreset

/**
 * Padding after the base background leaves a 3 dp base ring around a 10 dp accent circle clipped
 * inside.
 */
@Composable
internal fun SettingsSwatch(pr: ThemePreset) = Box(
    Modifier.size(16.dp).clip(CircleShape).background(Color(pr.base)).padding(3.dp)
        .clip(CircleShape).background(Color(pr.accent)),
)
