/*
 * Defines the app's shared look for TV screens: the font families, a gradient panel treatment
 * applied through a Modifier extension, and a dark TV Material theme that wraps composable
 * content. The panel brushes and shape are private and are reached only through tvPanel, while
 * AxisColors supplies every colour used here.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme
import net.zendalor.iptv.dev.R

/**
 * Diagonal fill running from the raised surface colour through surface to the soft background;
 * with no offsets given, linearGradient spans from the top-left toward the bottom-right of the
 * drawn area.
 */
private val tvPanelFill = Brush.linearGradient(
    colors = listOf(AxisColors.surfaceRaised, AxisColors.surface, AxisColors.backgroundSoft),
)
/**
 * Border brush fading from muted blue at the top edge to the divider colour at the bottom.
 */
private val tvPanelEdge = Brush.verticalGradient(
    colors = listOf(AxisColors.blueMuted, AxisColors.divider),
)
private val tvPanelShape = RoundedCornerShape(16.dp)

// Display face (Clash Grotesk) and body face (Cabinet Grotesk).
val axisDisplayFontFamily = FontFamily(
    Font(R.font.clash_grotesk_medium, FontWeight.Medium),
    Font(R.font.clash_grotesk_semibold, FontWeight.SemiBold),
    Font(R.font.clash_grotesk_bold, FontWeight.Bold),
)

/**
 * SemiBold and Bold both load the same bold file, so a SemiBold request gets that face rather than
 * a synthesized weight.
 */
val axisBodyFontFamily = FontFamily(
    Font(R.font.cabinet_grotesk_regular, FontWeight.Normal),
    Font(R.font.cabinet_grotesk_medium, FontWeight.Medium),
    Font(R.font.cabinet_grotesk_bold, FontWeight.SemiBold),
    Font(R.font.cabinet_grotesk_bold, FontWeight.Bold),
)

/** Handwritten marker face. */
val AxisHandwrittenFontFamily = FontFamily(
    Font(R.font.rock_salt_regular, FontWeight.Normal),
)

/**
 * The background is applied before the border, so the 1dp edge draws on top of the fill; passing
 * another shape changes both together.
 */
fun Modifier.tvPanel(shape: Shape = tvPanelShape): Modifier =
    background(tvPanelFill, shape).border(1.dp, tvPanelEdge, shape)

@Composable
fun AxisIptvTheme(
    content: @Composable () -> Unit,
) {
    // Only the listed roles are overridden; every other colour role keeps the dark scheme's
    // default.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = AxisColors.electricBlue,
            onPrimary = Color.White,
            background = AxisColors.background,
            onBackground = AxisColors.textPrimary,
            surface = AxisColors.surface,
            onSurface = AxisColors.textPrimary,
            error = AxisColors.error,
        ),
        content = content,
    )
}
