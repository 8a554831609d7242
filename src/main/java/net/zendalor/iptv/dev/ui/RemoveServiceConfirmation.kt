package net.zendalor.iptv.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.util.Locale

// Draws the remove-service confirmation panel: its title, warning text, optional
// error message and the cancel and remove choices.
@Composable
internal fun RemoveServiceConfirmation(serviceName: String, selectedIndex: Int, submitting: Boolean, errorMessage: String?, modifier: Modifier = Modifier,) { Box(Modifier.fillMaxSize().background(AxisColors.background.copy(alpha = .80f)), contentAlignment = Alignment.Center) { Column(modifier.width(570.dp).background(AxisColors.surfaceRaised, RoundedCornerShape(16.dp)).border(1.dp, AxisColors.dangerBorder, RoundedCornerShape(16.dp)).padding(horizontal = 28.dp, vertical = 24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) { Text("REMOVE ${serviceName.uppercase(Locale.ROOT)}?", color = AxisColors.textPrimary, fontSize = 21.sp, fontWeight = FontWeight.SemiBold, fontFamily = axisDisplayFontFamily, textAlign = TextAlign.Center, maxLines = 2); Spacer(Modifier.height(9.dp)); Text("This permanently deletes the TV Service record, encrypted login, private name, connection allowance, My Channels and order, Snap assignments, category organization, and service-specific cached Guide data. This cannot be undone; adding the provider later creates a brand-new service.", color = AxisColors.textSecondary, fontSize = 12.sp, fontFamily = axisBodyFontFamily, textAlign = TextAlign.Center, lineHeight = 17.sp); if (errorMessage != null) { Spacer(Modifier.height(12.dp)); Text(errorMessage, Modifier.fillMaxWidth().background(AxisColors.error.copy(alpha = .10f), RoundedCornerShape(10.dp)).border(1.dp, AxisColors.error.copy(alpha = .45f), RoundedCornerShape(10.dp)).padding(horizontal = 14.dp, vertical = 9.dp), color = AxisColors.textPrimary, fontSize = 10.sp, fontWeight = FontWeight.Medium, fontFamily = axisBodyFontFamily, textAlign = TextAlign.Center, lineHeight = 14.sp) }; Spacer(Modifier.height(22.dp)); Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) { ConfirmationChoice("CANCEL", selectedIndex == 0, false); ConfirmationChoice(if (submitting) "REMOVING…" else "REMOVE SERVICE", selectedIndex == 1, true) } } } }
