/*
 * Stand-in for androidx.tv:tv-material's Button and ButtonDefaults, which Maven Central does not
 * serve. Only the members the app calls. It hands on to androidx.compose.material3.Button and
 * applies the TV button's focused colours and focused scale itself.
 */
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

class ButtonShape internal constructor(val shape: Shape)

class ButtonColors internal constructor(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
    val disabledContainerColor: Color,
    val disabledContentColor: Color,
)

class ButtonScale internal constructor(val scale: Float, val focusedScale: Float)

object ButtonDefaults {
    val ContentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)

    /**
     * One shape serves every state, while the library's shape also takes focused, pressed and
     * disabled shapes.
     */
    fun shape(shape: Shape = RoundedCornerShape(50)): ButtonShape = ButtonShape(shape)

    /**
     * These defaults are fixed colours, while the library's colors reads its defaults from the
     * theme. There are no pressed colours here.
     */
    fun colors(
        containerColor: Color = Color(0xFF2B2B33),
        contentColor: Color = Color.White,
        focusedContainerColor: Color = Color.White,
        focusedContentColor: Color = Color(0xFF1B1B1F),
        disabledContainerColor: Color = containerColor.copy(alpha = 0.4f),
        disabledContentColor: Color = contentColor.copy(alpha = 0.6f),
    ): ButtonColors = ButtonColors(
        containerColor, contentColor, focusedContainerColor, focusedContentColor,
        disabledContainerColor, disabledContentColor,
    )

    /**
     * There are no pressed or disabled scales, unlike the library's; focus alone picks between
     * these two.
     */
    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f): ButtonScale = ButtonScale(scale, focusedScale)
}

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    scale: ButtonScale = ButtonDefaults.scale(),
    shape: ButtonShape = ButtonDefaults.shape(),
    colors: ButtonColors = ButtonDefaults.colors(),
    border: BorderStroke? = null,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable RowScope.() -> Unit,
) {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val factor = if (focused) scale.focusedScale else scale.scale
    androidx.compose.material3.Button(
        onClick = onClick,
        modifier = modifier.graphicsLayer { scaleX = factor; scaleY = factor },
        enabled = enabled,
        shape = shape.shape,
        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
            containerColor = if (focused) colors.focusedContainerColor else colors.containerColor,
            contentColor = if (focused) colors.focusedContentColor else colors.contentColor,
            disabledContainerColor = colors.disabledContainerColor,
            disabledContentColor = colors.disabledContentColor,
        ),
        border = border,
        contentPadding = contentPadding,
        interactionSource = source,
        content = content,
    )
}
