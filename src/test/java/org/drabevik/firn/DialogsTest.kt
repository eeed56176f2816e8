package org.drabevik.firn

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Jobs 8-10: the resort chooser, the day view and the tour editor, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    @get:Rule(order = 0) val fresh = Fresh()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Before fun home() { Store.token = "t"; Store.server = "http://127.0.0.1:1" }

    /** A session whose track goes down 116 m, up, and down again: two runs. */
    private fun put(id: String, kind: String = SKI, track: Boolean = true) =
        Session(id, 1000, 90_000, 0.0, 0.0, 2, 0.0, 89, 46.0, 10.0, kind = kind).also {
            if (track) Store.file(id).writeText((0 until 90).joinToString("") { i ->
                Calc.line(Pt(i * 1000L, 46.0 + i * 1e-4, 10.0, if (i / 30 == 1) 1880.0 + i % 30 * 4 else 2000.0 - i % 30 * 4, 4f))
            })
            Store.put(it)
        }

    private fun inDialog(m: SemanticsMatcher) =
        rule.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog())).performScrollToNode(m)

    @Test fun chooserPicksTheNearestANewNameOrLeavesItToTheServer() {
        Store.saveResorts("""[{"id":1,"name":"Ver","lat":47.0,"lon":10.0},{"id":2,"name":"Dichtbij","country":"AT","lat":46.01,"lon":10.0}]""")
        put("s"); Rec.chooseFor = "s"
        rule.onNodeWithText("1,1 km").assertIsDisplayed()
        rule.onNodeWithText("Dichtbij").performClick()
        assertEquals(Triple(2, "Dichtbij", "AT"), Store.sessions[0].let { Triple(it.resortId, it.resortName, it.country) })
        assertNull(Rec.chooseFor)
        Rec.chooseFor = "s"
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Nieuwe piste"); fields[1].performTextInput("CH")
        rule.onNodeWithText("Toevoegen").performScrollTo().performClick()
        assertEquals(Triple(0, "Nieuwe piste", "CH"), Store.sessions[0].let { Triple(it.resortId, it.resortName, it.country) })
        Rec.chooseFor = "s"
        rule.onNodeWithText("Laat Firn kiezen").performClick()
        assertTrue(Store.sessions[0].ready)
    }

    @Test fun dayViewDrawsTheTrackAndSelectsARunOrSaysTheTrackIsGone() {
        put("weg", track = false)
        rule.onNodeWithText("Onbekend gebied").performClick()
        rule.onNodeWithText("Het spoor staat niet meer op je telefoon.").assertIsDisplayed()
        rule.onNodeWithText("Klaar").performClick()
        Store.sessions.clear()
        put("s")
        rule.onNodeWithText("Onbekend gebied").performClick()
        rule.onNodeWithText("Tik op een run om hem op het spoor te zien.").assertIsDisplayed()
        assertEquals(0, rule.onAllNodes(hasText("Het spoor staat niet meer", true)).fetchSemanticsNodes().size)
        inDialog(hasText("↓", true) and hasText("2"))
        rule.onNode(hasText("↓", true) and hasText("2")).performClick().assertIsSelected()
    }

    @Test fun tourEditorFlipsTheKindAndSavesTheTour() {
        Store.put(put("s", HIKE).copy(detected = FERRATA, synced = true))
        rule.onNodeWithText("Tour zonder naam").performClick()
        inDialog(hasText("Bewerken"))
        rule.onNodeWithText("Bewerken").performClick()
        rule.onNodeWithText("Wijzigen").performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(" Rondje ")
        rule.onNodeWithText("T3").performClick()
        rule.onNodeWithText("+ Foto").performSemanticsAction(SemanticsActions.OnClick)
        val photo = File.createTempFile("foto", ".jpg").apply { writeBytes(ByteArray(64)) }
        shadowOf(rule.activity).receiveResult(shadowOf(rule.activity).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        until { rule.onAllNodes(hasText("✕")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Wandeling opslaan").performScrollTo().performClick()
        val s = Store.sessions.single()
        assertEquals(listOf(FERRATA, "Rondje", "T3"), listOf(s.kind, s.resortName, s.grade))
        assertTrue(File(Store.photoDir, s.photos.single()).exists())
        assertTrue(!s.synced)
        // A photo taken out but not saved stays, file and all; saving takes it out.
        inDialog(hasText("Bewerken"))
        rule.onNodeWithText("Bewerken").performClick()
        rule.onNodeWithText("✕").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Klaar").performClick()
        assertTrue(File(Store.photoDir, Store.sessions.single().photos.single()).exists())
        inDialog(hasText("Bewerken"))
        rule.onNodeWithText("Bewerken").performClick()
        rule.onNodeWithText("✕").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Wandeling opslaan").performScrollTo().performClick()
        assertTrue(Store.sessions.single().photos.isEmpty() && !File(Store.photoDir, s.photos.single()).exists())
    }
}
