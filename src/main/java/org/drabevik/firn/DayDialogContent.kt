/*
 * Builds the scrollable body of a session popup inside a lazy list item. It shows a header with
 * the resort label, a Dutch date and a "Klaar" button that calls onDone, then optional tour
 * details. Below that come three stats chosen by session type, and the track canvas or a fallback
 * message. Highlights, note, photos and a tap hint follow, each only when it has data. The
 * selected run index is read from the shared sel state, so a change to it recomposes the canvas
 * with the new selection.
 */
package org.drabevik.firn

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date

/** De inhoud van een sessie-popup in "Dag": naam, stats, track, hoogtepunten. */
class DayDialogContent(
    private val session: Session,
    private val pts: List<Pt>,
    private val runs: List<Run>,
    private val onDone: () -> Unit,
    private val sel: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Heading(resortLabel(session), 22)
                // Dutch day names are formatted in lowercase, so replaceFirstChar capitalises only
                // the first letter of the whole label.
                val dateLabel = SimpleDateFormat("EEEE d MMMM yyyy", NL)
                    .format(Date(session.start)).replaceFirstChar { it.uppercase() }
                Text(dateLabel, color = muted, fontSize = 13.sp)
            }
            TextButton(onClick = onDone) { Text("Klaar") }
        }

        // toerdetails: graad, waardering en met wie
        if (session.tour && (session.grade.isNotBlank() || session.rating > 0 || session.partners.isNotBlank())) {
            Row(modifier = Modifier.padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Each shown item adds its own trailing 8dp spacer, so items that are left out
                // leave no gaps.
                if (session.grade.isNotBlank()) { GradeTag(session.grade); Spacer(Modifier.width(8.dp)) }
                if (session.rating > 0) {
                    Rating(session.rating, session.kind); Spacer(Modifier.width(8.dp))
                }
                if (session.partners.isNotBlank()) {
                    Text("met ${session.partners}", color = muted, fontSize = 13.sp)
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        // Hike is tested before ferrata, so a session flagged as both shows hike stats. With the
        // NL locale, 12345 m becomes "12,3" and an ascent of 1234 becomes "1.234". A duration of
        // 5430 s gives 5430/3600 = 1 and 5430/60 % 60 = 30, shown as "1:30".
        val stats = when {
            session.hike -> listOf(
                "%.1f".format(NL, session.distanceM / 1000) to "km",
                "%,d".format(NL, session.ascentM.toInt()) to "hm omhoog",
                "%,d".format(NL, session.maxAltM.toInt()) to "m hoogste punt",
            )
            // via ferrata: stijging, duur en hoogste punt
            session.ferrata -> listOf(
                "%,d".format(NL, session.ascentM.toInt()) to "hm omhoog",
                "%d:%02d".format(NL, session.durationS / 3600, session.durationS / 60 % 60) to "uur",
                "%,d".format(NL, session.maxAltM.toInt()) to "m hoogste punt",
            )
            else -> listOf(
                "${session.runs}" to "runs",
                "%,d".format(NL, session.vertM.toInt()) to "hm afgedaald",
                "%.1f".format(NL, session.distanceM / 1000) to "km afstand",
            )
        }
        StatGrid(stats)

        Spacer(Modifier.height(12.dp))
        // At least two points are needed to draw a track. Reading sel.intValue here makes this
        // composable recompose when the selection changes.
        if (pts.size >= 2) {
            RunsCanvas(pts, runs, sel.intValue, Modifier.fillMaxWidth().height(240.dp),
                session.highlights, session.kind)
        } else {
            Text("Het spoor staat niet meer op je telefoon.",
                color = muted, fontSize = 14.sp)
        }
        if (session.highlights.isNotEmpty()) {
            val n = session.highlights.size
            // Each highlight timestamp is shown as HH:mm, in list order.
            val times = session.highlights.joinToString(", ") {
                SimpleDateFormat("HH:mm", NL).format(Date(it.t))
            }
            // The noun switches between singular and plural on n.
            Text("★ $n ${if (n == 1) "hoogtepunt" else "hoogtepunten"}: $times",
                modifier = Modifier.padding(top = 8.dp), color = gold, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold)
        }
        if (session.note.isNotBlank()) {
            Text(session.note, modifier = Modifier.padding(top = 10.dp),
                color = ink, fontSize = 14.sp)
        }
        if (session.photos.isNotEmpty()) {
            PhotoStrip(session.photos, Modifier.padding(top = 10.dp))
        }
        // The hint appears only when there are runs to tap.
        if (runs.isNotEmpty()) {
            Text("Tik op een run om hem op het spoor te zien.",
                modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
                color = muted, fontSize = 12.sp)
        }
    }
}
