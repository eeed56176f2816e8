package org.drabevik.firn

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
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

/** Jobs 4-7: record, highlight, stop and resume, through MainActivity; the host's part done by hand. */
@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    @get:Rule(order = 0) val fresh = Fresh()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = shadowOf(rule.activity.application)

    /** What Android does with the service that the app started. */
    private fun runService() = Robolectric.buildService(TrackingService::class.java, app.nextStartedService)
        .create().startCommand(0, 1).get()

    private fun fix(t: Long, alt: Double) {
        shadowOf(rule.activity.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { time = t; elapsedRealtimeNanos = t * 1_000_000; latitude = 46.0 + t / 1e7; longitude = 10.0; altitude = alt; accuracy = 4f })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test fun refusedPermissionShowsDeniedGrantedRecordsMarksAndStops() {
        Store.token = "t"
        rule.onNodeWithText("Opname starten").performClick()
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0])
        rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        rule.onNodeWithText("Zonder toegang", substring = true).assertIsDisplayed()

        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        rule.onNodeWithText("Opname starten").performClick()
        val service = runService()
        assertEquals(R.drawable.ic_stat_firn, shadowOf(service).lastForegroundNotification.smallIcon.resId)
        val id = Store.currentSession!!
        for (i in 0 until 10) fix(1_000_000L + i * 1000, 2000.0 - i)
        assertEquals(10, Rec.points.size)
        assertEquals(10, Calc.read(Store.file(id)).size)
        assertTrue(Rec.stats.distanceM > 0)

        rule.onNodeWithText("★ Hoogtepunt").performClick()
        assertEquals(listOf(Highlight(1_009_000L, Rec.points.last().lat, 10.0)), Rec.highlights.toList())
        assertEquals(1, Store.hlFile(id).readLines().size)

        rule.onNodeWithText("Stoppen").performClick()
        rule.onNodeWithText("Ja, stoppen").performClick()
        val s = Store.sessions.single { it.id == id }
        assertEquals(1_000_000L to 1_009_000L, s.start to s.end)
        assertEquals(1, s.highlights.size)
        assertNull(Store.currentSession)
        assertEquals(id, Rec.chooseFor)
    }

    @Test fun openSessionResumesOnTheSameTrack() {
        Store.file("42").writeText(Calc.line(Pt(5000, 46.0, 10.0, 2000.0, 3f)))
        Store.currentSession = "42"; Store.setCurrentKind(HIKE)
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        rule.activityRule.scenario.recreate()
        runService()
        fix(6000, 2001.0)
        assertEquals(listOf(5000L, 6000L), Calc.read(Store.file("42")).map { it.t })
        assertEquals(HIKE, Rec.kind)
    }

    @Test fun openTestSessionIsStoppedAtStart() {
        Store.file("test-7").writeText(Calc.line(Pt(5000, 46.0, 10.0, 2000.0, 3f)))
        Store.currentSession = "test-7"
        rule.activityRule.scenario.recreate()
        assertNull(Store.currentSession)
        assertTrue(Store.sessions.single { it.id == "test-7" }.test)
    }
}
