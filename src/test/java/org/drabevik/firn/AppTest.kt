package org.drabevik.firn

import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1-3, 15 and 16: login, logout, the mode switch and the menu, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule(order = 0) val fresh = Fresh(serve = true)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun login(password: String) {
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement(fresh.url)
        fields[1].performTextReplacement("anna")
        fields[2].performTextReplacement(password)
        rule.onNodeWithText("Inloggen").performScrollTo().performClick()
    }

    @Test fun loginRefusedShowsDetailThenLogsInAndOut() {
        login("fout")
        until { rule.onAllNodes(hasText("Onbekende gebruiker", true)).fetchSemanticsNodes().isNotEmpty() }
        assertNull(Store.token)
        login("sneeuw")
        until { Store.token != null }
        assertEquals("Anna", Store.displayName)
        rule.onNodeWithText("Meer").performClick()
        rule.onNodeWithText("Afmelden").performClick()
        rule.onNodeWithText("Inloggen").assertExists()
        assertNull(Store.token)
    }

    @Test fun modeSwitchFiltersAndIsKeptButNotWhileRecording() {
        Store.login(fresh.url, "t", "Anna")
        Store.put(Session("a", 1, 2, 0.0, 0.0, 0, 0.0, 0, 46.0, 10.0, resortName = "Skigebied"))
        Store.put(Session("b", 3, 4, 0.0, 0.0, 0, 0.0, 0, 46.0, 10.0, resortName = "Bergtocht", kind = HIKE))
        rule.onNodeWithText("Wandelen").performClick()
        rule.onNodeWithText("Bergtocht").assertIsDisplayed()
        rule.onAllNodes(hasText("Skigebied")).assertCountEquals(0)
        assertEquals(HIKE, Store.mode)
        Store::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(Store, null)
        Store.init(rule.activity)
        assertEquals(HIKE, Store.mode)
        Rec.recording = true
        rule.onNodeWithText("Alles").assertIsNotEnabled()
    }

    @Test fun menuAsksBatteryExemptionOnceAndOpensDashboard() {
        Store.token = "t"
        val app = shadowOf(rule.activity.application)
        rule.onNodeWithText("Meer").performClick()
        rule.onNodeWithText("Batterij onbeperkt").performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, app.nextStartedActivity.action)
        shadowOf(rule.activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(rule.activity.packageName, true)
        rule.onNodeWithText("Meer").performClick()
        rule.onNodeWithText("Batterij onbeperkt").performClick()
        assertNull(app.nextStartedActivity)
        rule.onNodeWithText("Meer").performClick()
        rule.onNodeWithText("Open dashboard").performClick()
        val view = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to fresh.url, view.action to view.dataString)
    }
}
