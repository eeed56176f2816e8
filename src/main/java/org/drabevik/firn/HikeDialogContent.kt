/*
 * Builds the full-screen edit form for a recorded hike, showing its stats and letting the user set
 * name, grade, rating, companions, note and photos. All editable values live in MutableState
 * objects passed in by the caller, so the form only reads and writes them and keeps no state of
 * its own. The image picker launcher and the busy flag also come from the caller; busy blocks both
 * adding photos and saving. Saving writes an edited copy of the session, deletes photo files the
 * edit dropped, closes the dialog and starts a sync. Delete only raises the confirmDel flag.
 */
package org.drabevik.firn

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

/**
 * Implements a composable lambda so a caller can pass an instance wherever a content block is
 * expected; every field is read inside invoke on each recomposition.
 */
internal class HikeDialogContent(
    private val session: Session,
    private val onDone: () -> Unit,
    private val context: Context,
    private val allowDelete: Boolean,
    private val name: MutableState<String>,
    private val grade: MutableState<String>,
    private val rating: MutableIntState,
    private val partners: MutableState<String>,
    private val note: MutableState<String>,
    private val photos: SnapshotStateList<String>,
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val busy: MutableState<Boolean>,
    private val confirmDel: MutableState<Boolean>,
) : @Composable () -> Unit {
    /**
     * One vertically scrolling column holds the whole form, padded clear of the system bars so
     * long notes and photo rows stay reachable.
     */
    @Composable
    override fun invoke() { Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LogoMark(26, "hike")
            Spacer(Modifier.width(8.dp))
            Heading("Je wandeling", 24, Modifier.weight(1f))
            TextButton(onClick = onDone) { Text("Klaar", color = mos, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold) }
        }
        // Formats with the NL value passed as the locale. For distanceM 12345 and durationS 5430,
        // the line shows 12345/1000 as one decimal, hours 5430/3600 = 1 and minutes 5430/60 % 60 =
        // 30, giving "1:30 u". Ascent and top altitude are cut to whole metres by toInt.
        Text(
            "%.1f km · %,d hm omhoog · top %,d m · %d:%02d u".format(
                NL,
                session.distanceM / 1000,
                session.ascentM.toInt(),
                session.maxAltM.toInt(),
                session.durationS / 3600,
                session.durationS / 60 % 60),
            color = muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
        )
        KindFlip(session)

        FieldLabel("Naam (optioneel)")
        // The name is stored untrimmed while typing and trimmed only when saved.
        OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), singleLine = true,
            placeholder = { Text("Klimrondje Badijvelden", color = muted) })

        FieldLabel("Moeilijkheid (SAC-schaal)")
        Text("Leeg laten: Kaar stelt hem voor op basis van de paden.",
            color = muted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Grade is a single string, so at most one chip is selected; tapping the selected chip
            // sets it to the empty string, meaning no grade.
            for (g in T_GRADES) {
                val sel = grade.value == g
                Box(
                    Modifier.clip(RoundedCornerShape(9.dp))
                        .background(if (sel) gradeColor(g) else snow)
                        .border(1.5.dp, if (sel) gradeColor(g) else line,
                            RoundedCornerShape(9.dp))
                        .clickable { grade.value = if (sel) "" else g }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    // A selected T1 chip keeps ink text, while every other selected chip uses
                    // white on its grade colour.
                    Text(g, color = if (sel && g != "T1") Color.White else ink,
                        fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
        }

        FieldLabel("Hoe was het?")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Dots 1 to rating are filled. With rating 3, tapping dot 3 sets 0 and tapping dot 4
            // sets 4, so rating always stays in 0..5.
            for (i in 1..5) Box(
                Modifier.size(24.dp).clip(CircleShape)
                    .background(if (i <= rating.intValue) mos else line)
                    // nogmaals op de gekozen score tikken wist de score
                    .clickable { rating.intValue = if (rating.intValue == i) 0 else i }
            )
            // RATING_WORDS is indexed directly by the rating, so it needs an entry for each value
            // 0 through 5, including 0 for no rating.
            Text("  " + RATING_WORDS[rating.intValue], color = muted, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold)
        }

        FieldLabel("Met wie?")
        // Each edit is cut to its first 200 characters, so pasted text longer than that is
        // truncated rather than rejected.
        OutlinedTextField(partners.value, { partners.value = it.take(200) },
            Modifier.fillMaxWidth(), singleLine = true,
            placeholder = { Text("vrienden, Sam, familie", color = muted) })

        FieldLabel("Notitie")
        OutlinedTextField(note.value, { note.value = it }, Modifier.fillMaxWidth(), minLines = 3,
            placeholder = {
                Text("Mooie route tussen de pijnbomen, koer onderaan geweldig na het regenen.",
                    color = muted) })

        FieldLabel("Foto's")
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Loops over a copy of the list, so the loop reads a fixed list even though a tap on a
            // remove badge changes photos.
            for (p in photos.toList()) {
                Box {
                    Thumb(p, 72)
                    Box(
                        Modifier.align(Alignment.TopEnd).size(22.dp)
                            .clip(CircleShape)
                            .background(ink).clickable {
                                // A photo that is not yet saved in the hike is deleted from
                                // Store.photoDir at once; a saved one only when the hike is saved.
                                // p is treated as a file name inside that directory.
                                photos.remove(p)
                                if (p !in session.photos) File(Store.photoDir, p).delete()
                            },
                        contentAlignment = Alignment.Center,
                    ) { Text("✕", color = Color.White, fontSize = 11.sp) }
                }
            }
            // The add tile is disabled and shows an ellipsis while busy. It asks only for images,
            // and the chosen URIs go to the caller's launcher callback, not to this class.
            Box(
                Modifier.size(72.dp).clip(RoundedCornerShape(12.dp))
                    .background(snow).border(1.5.dp, line, RoundedCornerShape(12.dp))
                    .clickable(enabled = !busy.value) {
                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                contentAlignment = Alignment.Center,
            ) { Text(if (busy.value) "…" else "+ Foto", color = mos,
                fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        }

        Spacer(Modifier.height(20.dp))
        // Saving is disabled while busy, so it cannot run while photos are still being added.
        BigButton("Wandeling opslaan", mos, !busy.value) {
            // copy keeps every session field not listed here, such as the track stats. Grade is
            // stored as-is, so an empty grade stays empty.
            val fixed = session.copy(
                resortName = name.value.trim(),
                grade = grade.value,
                rating = rating.intValue,
                partners = partners.value.trim(),
                note = note.value.trim(),
                photos = photos.toList(),
                synced = false,
            )
            // Store.put comes before onDone and Sync.run, so the edited copy marked unsynced is
            // stored before the dialog closes and before sync starts.
            Store.put(fixed)
            // Finishes the photo rule from the remove badge: files that were in the stored session
            // but left out of the edit are deleted only now, after the new copy is stored.
            session.photos.filter { it !in fixed.photos }.forEach { File(Store.photoDir, it).delete() }
            onDone()
            Sync.run(context)
        }
        // The delete button only sets confirmDel; this class neither asks for confirmation nor
        // removes the hike.
        if (allowDelete) {
            TextButton(onClick = { confirmDel.value = true },
                modifier = Modifier.padding(top = 6.dp)) {
                Text("Wandeling verwijderen", color = muted, fontSize = 13.sp) }
        }
    } }
}
