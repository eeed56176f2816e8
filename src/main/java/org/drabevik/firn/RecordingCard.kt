package org.drabevik.firn

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/** Met locatietoestemming start de opname meteen, anders vraagt perms er eerst om. */
fun startRec(ctx: Context, perms: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        TrackingService.start(ctx)
    else perms.launch(
        if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
}

private val card = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(14.dp)

@Composable
fun IdleCard(denied: Boolean, onStart: () -> Unit) = Column(card) {
    Heading("Klaar voor vertrek", 18)
    if (denied) Text("Zonder toegang tot je locatie kan Firn niet opnemen.",
        Modifier.padding(top = 6.dp), color = rust, fontSize = 13.sp)
    Spacer(Modifier.height(8.dp))
    BigButton("Opname starten", kindColor(Store.mode), onClick = onStart)
}

/** De lopende opname: cijfers naar soort, hoogtepunt markeren en stoppen. */
@Composable
fun RecordingCard(onStop: () -> Unit) = Column(card) {
    val s = Rec.stats
    Text(if (Rec.simulating) "● Testopname, ${Simulator.SPEEDUP}× versneld" else "● Opname loopt",
        color = rust, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    StatGrid(if (Rec.kind == SKI) listOf(
        "${s.runs}" to "runs",
        "%,d".format(NL, s.vertM.toInt()) to "hm afgedaald",
        "%.0f".format(NL, s.topKmh) to "km/u top",
        "%.0f".format(NL, s.kmh) to "km/u nu",
    ) else listOf(
        "%.1f".format(NL, s.distanceM / 1000) to "km",
        "%,d".format(NL, s.ascentM.toInt()) to "hm omhoog",
        "%,d".format(NL, s.altM.toInt()) to "m hoogte",
        "%,d".format(NL, s.climbMh.toInt()) to "hm/u",
    ))
    Text("%d:%02d u · %d punten · ±%.0f m · ★ %d".format(NL, s.durationS / 3600, s.durationS / 60 % 60,
        Rec.points.size, Rec.accuracy, Rec.highlights.size), color = muted, fontSize = 12.sp)
    Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(1f)) { BigButton("★ Hoogtepunt", gold) { TrackingService.highlight() } }
        Column(Modifier.weight(1f)) { BigButton("Stoppen", rust, onClick = onStop) }
    }
}
