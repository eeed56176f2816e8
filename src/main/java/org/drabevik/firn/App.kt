package org.drabevik.firn

import android.Manifest
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date

/** De app: zonder token het inlogscherm, anders het thuisscherm. */
@Composable
fun App() = MaterialTheme {
    Surface(Modifier.fillMaxSize(), color = snow) { if (Store.token == null) Login() else Home() }
}

@Composable
private fun Login() {
    var server by remember { mutableStateOf(Store.server) }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LogoMark(32, SKI); Spacer(Modifier.width(10.dp)); Heading("Firn", 30)
        }
        Text("Log in bij je Firn-server.", color = muted, fontSize = 14.sp)
        FieldLabel("Server")
        OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth(), singleLine = true)
        FieldLabel("Gebruiker")
        OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), singleLine = true)
        FieldLabel("Wachtwoord")
        OutlinedTextField(pass, { pass = it }, Modifier.fillMaxWidth(), singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        if (error.isNotEmpty()) Text(error, Modifier.padding(top = 10.dp), color = rust, fontSize = 14.sp)
        Spacer(Modifier.height(20.dp))
        BigButton(if (busy) "Bezig…" else "Inloggen", glacier, !busy) {
            busy = true; error = ""
            // Het netwerk gaat buiten de main thread om; de uitkomst komt er weer op terug.
            Thread {
                val e = runCatching { Api.login(server, user, pass) }.exceptionOrNull()
                Handler(Looper.getMainLooper()).post {
                    busy = false
                    if (e == null) Sync.run(ctx) else error = (e as? ApiError)?.message ?: "Firn niet bereikbaar"
                }
            }.start()
        }
    }
}

@Composable
private fun Home() {
    val ctx = LocalContext.current
    val menu = remember { mutableStateOf(false) }
    val simDialog = remember { mutableStateOf(false) }
    val confirmStop = remember { mutableStateOf(false) }
    val denied = remember { mutableStateOf(false) }
    var open by remember { mutableStateOf<String?>(null) }
    val perms = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        denied.value = it[Manifest.permission.ACCESS_FINE_LOCATION] != true
        if (!denied.value) TrackingService.start(ctx)
    }
    LazyColumn(
        Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { HomeModeRow(menu, ctx, Store.grat, simDialog)() }
        if (Store.newVersion > 0) item { HomeUpdateBanner(ctx)() }
        if (Store.syncMsg.isNotEmpty()) item { Text(Store.syncMsg, color = muted, fontSize = 13.sp) }
        item { HomeRecordingItem(ctx, perms, confirmStop, denied)() }
        // Alles toont elke soort; Store.put zet de nieuwste vooraan.
        items(Store.sessions.filter { Store.kaar || it.kind == Store.mode }, key = { it.id }) { s ->
            SessionRow(s) { open = s.id }
        }
    }
    if (confirmStop.value) AlertDialog(
        onDismissRequest = { confirmStop.value = false },
        title = { Text("Opname stoppen?") },
        confirmButton = { TextButton({ confirmStop.value = false; TrackingService.stop(ctx) }) { Text("Ja, stoppen") } },
        dismissButton = { TextButton({ confirmStop.value = false }) { Text("Doorgaan") } },
    )
    if (simDialog.value) SimDialog { simDialog.value = false }
    ResortChooser()
    open?.let { SessionDialog(it) { open = null } }
}

@Composable
private fun SessionRow(s: Session, onClick: () -> Unit) = Row(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
        .clickable(onClick = onClick).padding(12.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    LogoMark(22, s.kind)
    Spacer(Modifier.width(10.dp))
    Column(Modifier.weight(1f)) {
        Text(resortLabel(s), color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        val what = if (s.tour) "%.1f km · %,d hm".format(NL, s.distanceM / 1000, s.ascentM.toInt())
            else "${s.runs} runs · %,d hm".format(NL, s.vertM.toInt())
        Text(SimpleDateFormat("d MMM yyyy", NL).format(Date(s.start)) + " · " + what, color = muted, fontSize = 13.sp)
    }
    Text(if (s.synced) "✓" else "•", color = if (s.synced) mos else muted)
}

/** Ski, via ferrata, wandelen of alles; Store.grat, pad en kaar zeggen welke aan staat. */
@Composable
fun ModeSwitch(enabled: Boolean) = Row(
    Modifier.alpha(if (enabled) 1f else 0.5f),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
) {
    for ((m, label, on) in listOf(
        Triple(SKI, "Ski", !Store.grat && !Store.pad && !Store.kaar), Triple(FERRATA, "Ferrata", Store.grat),
        Triple(HIKE, "Wandelen", Store.pad), Triple(ALL, "Alles", Store.kaar),
    )) Text(label,
        Modifier.clip(RoundedCornerShape(50)).background(if (on) kindColor(m) else line)
            .clickable(enabled) { Store.switchMode(m) }.padding(horizontal = 10.dp, vertical = 6.dp),
        color = if (on) Color.White else ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun simMenuItemText(grat: Boolean) = Text(if (grat) "Testklim" else "Testopname")

/** Kies een gesimuleerde opname van de huidige soort (bij alles: elk van de drie). */
@Composable
private fun SimDialog(onClose: () -> Unit) {
    val ctx = LocalContext.current
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Testopname") },
        text = { Column {
            Text("Een gesimuleerd spoor, ${Simulator.SPEEDUP}× versneld.", color = muted, fontSize = 13.sp)
            for (k in if (Store.kaar) KINDS else listOf(Store.mode)) TextButton({ onClose(); TrackingService.start(ctx, k) }) {
                Text(when (k) {
                    SKI -> "Skidag: ${Simulator.EXPECTED_RUNS} runs, %,d hm".format(NL, Simulator.EXPECTED_VERT)
                    FERRATA -> "Via ferrata: ${Simulator.EXPECTED_ASCENT} hm omhoog"
                    else -> "Wandeling: ${Simulator.EXPECTED_HIKE} hm omhoog"
                })
            }
        } },
        confirmButton = {},
        dismissButton = { TextButton(onClose) { Text("Annuleren") } },
    )
}
