package org.drabevik.firn

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** Jobs 12, 13 and the server side of 11, against the stub server; and sync's error paths. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule(order = 0) val fresh = Fresh(serve = true, login = true, "version=5")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun sync() {
        until { !Store.syncing }
        Sync.run(rule.activity)
        until { !Store.syncing }
    }

    private fun day(id: String, resortName: String = "Nieuwe piste") = Session(id, 1000, 61_000, 0.0, 0.0, 0, 0.0, 60, 46.1, 7.5,
        resortName = resortName, country = "CH", kind = HIKE).also {
        Store.file(id).writeText((0..60).joinToString("") { i -> Calc.line(Pt(1000L + i * 1000, 46.1 + i / 1e5, 7.5, 2000.0 + i, 4f)) })
        Store.put(it)
    }

    @Test fun uploadsRefreshesResortsAndOffersTheUpdate() {
        day("d1")
        sync()
        val s = Store.sessions.single()
        assertTrue(s.synced && s.visitId > 0 && s.resortId > 0)
        assertTrue(Store.resorts.any { it.id == s.resortId && it.name == "Nieuwe piste" && it.kind == HIKE })
        assertEquals("✓ 1 opname naar Firn gestuurd", Store.syncMsg)
        assertEquals(5, Store.newVersion)
        rule.onNodeWithText("Downloaden").performClick()
        val view = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "${fresh.url}/firn.apk", view.action to view.dataString)
    }

    @Test fun deletingASyncedTourRemovesItsVisit() {
        day("d2")
        sync()
        assertTrue(Store.sessions.single().synced)
        rule.onNodeWithText("Nieuwe piste").performClick()
        rule.onNodeWithText("Bewerken").performClick()
        rule.onNodeWithText("Wandeling verwijderen").performScrollTo().performClick()
        rule.onNodeWithText("Verwijderen").performClick()
        assertTrue(Store.sessions.isEmpty() && !Store.file("d2").exists())
        until { URL(fresh.url).readText().contains("Nog geen bezoeken") }
    }

    @Test fun unreachableServerAndUnknownTokenAreReported() {
        Store.server = "http://127.0.0.1:1"
        sync()
        assertEquals("Firn niet bereikbaar. Thuis op wifi gaat het vanzelf.", Store.syncMsg)
        Store.server = fresh.url; Store.token = "onbekend"
        sync()
        assertNull(Store.token)
        rule.onNodeWithText("Inloggen").assertExists()
    }
}
