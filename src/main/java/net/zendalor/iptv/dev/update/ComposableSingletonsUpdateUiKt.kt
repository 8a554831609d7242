/*
 * Holds reusable composable lambdas for the update notification: a tinted update icon, the same
 * icon inside the shared notification frame, and an empty slot that draws nothing.
 */
package net.zendalor.iptv.dev.update

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import net.zendalor.iptv.dev.R
import net.zendalor.iptv.dev.ui.AxisColors
import net.zendalor.iptv.dev.ui.NotificationIconFrame

object ComposableSingletonsUpdateUiKt {
    /**
     * Draws the update drawable at 26 dp, tinted with the soft blue from the app palette; the null
     * content description marks it as decorative.
     */
    @JvmField
    val iconContent: @Composable (BoxScope.() -> Unit) = {
        Image(
            painter = painterResource(R.drawable.ic_tv_update),
            contentDescription = null,
            modifier = Modifier.size(26.dp),
            colorFilter = ColorFilter.tint(AxisColors.blueSoft)
        )
    }

    /**
     * Passes iconContent as the frame's content, so the framed version always shows the same icon.
     */
    @JvmField
    val iconFrameContent: @Composable (() -> Unit) = {
        NotificationIconFrame(content = iconContent)
    }

    @JvmField
    internal val emptyContent: @Composable (() -> Unit) = {
    }
}
