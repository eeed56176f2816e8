package org.drabevik.firn

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Job 14: a test recording replayed through the recording path; and what the simulated tracks give. */
@RunWith(RobolectricTestRunner::class)
class SimulatorTest {
    @get:Rule(order = 0) val fresh = Fresh()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun testClimbIsReplayedIntoATestSession() {
        Store.token = "t"
        Store.switchMode(FERRATA)
        rule.onNodeWithText("Meer").performClick()
        rule.onNodeWithText("Testklim").performClick()
        rule.onNodeWithText("Via ferrata", substring = true).performClick()
        val intent = shadowOf(rule.activity.application).nextStartedService
        Robolectric.buildService(TrackingService::class.java, intent).create().startCommand(0, 1)
        val id = Store.currentSession!!
        assertTrue(id.startsWith("test-") && Rec.simulating)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(10 * Simulator.SPEEDUP, Rec.points.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        val s = Store.sessions.single { it.id == id }
        assertTrue(s.test)
        assertEquals(FERRATA to FERRATA, s.kind to s.detected)
        assertEquals(Simulator.EXPECTED_ASCENT.toDouble(), s.ascentM, 5.0)
        assertNull(Store.currentSession)
        assertEquals(id, Rec.chooseFor)
    }

    @Test fun detectKindNamesEachTrackAndStatsGiveTheAscents() {
        val day = Simulator.nextDayStart()
        val ski = Simulator.day(46.0, 10.0, day)
        val climb = Simulator.climb(46.0, 10.0, day)
        val hike = Simulator.hike(46.0, 10.0, day)
        assertEquals(listOf("ski", "ferrata", "hike"), listOf(ski, climb, hike).map { Calc.detectKind(it) })
        assertEquals(Simulator.EXPECTED_ASCENT.toDouble(), Calc.stats(climb).ascentM, 5.0)
        assertEquals(Simulator.EXPECTED_HIKE.toDouble(), Calc.stats(hike).ascentM, 5.0)
    }
}
