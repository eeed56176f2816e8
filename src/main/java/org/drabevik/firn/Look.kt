package org.drabevik.firn

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** Het gedeelde uiterlijk: kleuren, taal en de bouwstenen van alle schermen. */
val ink = Color(0xFF1F2A33)
val muted = Color(0xFF66737D)
val snow = Color(0xFFFFFAFA)
val line = Color(0xFFD3DCE3)
val glacier = Color(0xFF3C7DB8)
val mos = Color(0xFF4E7A38)
val rust = Color(0xFFB5562B)
val gold = Color(0xFFB8860B)
val NL: Locale = Locale.forLanguageTag("nl-NL")

/** kleur per soort: ski, ferrata of hike. */
fun kindColor(kind: String) = when (kind) { FERRATA -> rust; HIKE -> mos; else -> glacier }

@Composable
fun Heading(text: String, size: Int, modifier: Modifier = Modifier) =
    Text(text, modifier, color = ink, fontSize = size.sp, fontWeight = FontWeight.ExtraBold)

@Composable
fun FieldLabel(text: String) =
    Text(text, Modifier.padding(top = 14.dp, bottom = 4.dp), color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)

@Composable
fun BigButton(text: String, color: Color, enabled: Boolean = true, onClick: () -> Unit) =
    Button(onClick, Modifier.fillMaxWidth().height(52.dp), enabled,
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White)) {
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

@Composable
fun Banner(text: String, action: String, onClick: () -> Unit) = Row(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(gold).padding(12.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Text(text, Modifier.weight(1f), color = Color.White, fontSize = 14.sp)
    TextButton(onClick) { Text(action, color = Color.White, fontWeight = FontWeight.Bold) }
}

/** Het merkje: een bergtop in de kleur van de soort. */
@Composable
fun LogoMark(size: Int, kind: String) = Canvas(Modifier.size(size.dp)) {
    val w = this.size.width; val h = this.size.height
    drawPath(Path().apply { moveTo(0f, h); lineTo(w / 2, 0f); lineTo(w, h); close() }, kindColor(kind))
}
