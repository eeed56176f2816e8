package org.drabevik.firn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on: track analysis, the track file, a session's JSON and Store's choices. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule val fresh = Fresh()

    @Test fun zigzagKeepsRealDescentsOnlyAndCountsAnUnfinishedOne() {
        // Down 50 m, a 20 m bump that is no run, up to 2000, then down 40 m to the end of the track.
        val alt = doubleArrayOf(2000.0, 1980.0, 1950.0, 1970.0, 1955.0, 1990.0, 2000.0, 1980.0, 1960.0)
        assertEquals(listOf(0 to 2, 6 to 8), Calc.zigzagRuns(alt))
        assertEquals(listOf(50.0, 40.0), Calc.zigzagDescents(alt))
        // With 10 m hysteresis the bump's 20 m does count as ascent, beside the 45 m after it.
        assertEquals(65.0, Calc.ascentOf(alt), 0.0)
    }

    @Test fun topSpeedLeavesOutGapsAndSpikes() {
        val pts = listOf(Pt(0, 46.0, 10.0, 0.0, 4f), Pt(10_000, 46.001, 10.0, 0.0, 4f),   // 111 m in 10 s: 40 km/h
            Pt(11_000, 46.002, 10.0, 0.0, 4f),                                                // 111 m in 1 s: a spike
            Pt(61_000, 46.012, 10.0, 0.0, 4f))                                                // after a 50 s gap
        assertEquals(40.0, Calc.stats(pts).topKmh, 0.1)
        assertEquals(61L, Calc.stats(pts).durationS)
        assertEquals(1334.0, Calc.stats(pts).distanceM, 1.0)                                  // 0.012° of latitude, in meters
    }

    @Test fun trackFileSkipsBrokenLinesAndSessionJsonRoundTrips() {
        val f = Store.file("r")
        f.writeText(Calc.line(Pt(1, 46.5, 10.5, 2000.5, 3f)) + "kapot,regel\n1,x,2,3,4\n")
        assertEquals(listOf(Pt(1, 46.5, 10.5, 2000.5, 3f)), Calc.read(f))
        val s = Session("r", 1, 2, 3.0, 4.0, 5, 6.0, 7, 46.0, 10.0, kind = HIKE, photos = listOf("a.jpg"),
            highlights = listOf(Highlight(9, 46.1, 10.1)), detected = null)
        assertEquals(s, Session.from(s.json()))
        assertEquals("", s.json().getString("detected"))
    }

    @Test fun storeFallsBackToAllAndFindsTheNearestOfAKind() {
        Store.switchMode("onbekend")
        assertEquals(ALL, Store.mode)
        Store.saveResorts("""[{"id":1,"name":"Ver","lat":47.0,"lon":10.0},{"id":2,"name":"Dichtbij","lat":46.1,"lon":10.0},
            {"id":3,"name":"Route","lat":46.0,"lon":10.0,"kind":"hike","grade":null}]""")
        assertEquals(listOf(2, 1), Store.nearest(46.0, 10.0).map { it.first.id })
        assertEquals(listOf("" to HIKE), Store.resortsOf(HIKE).map { it.grade to it.kind })
        Store.file("x").writeText("1"); Store.hlFile("x").writeText("1")
        Store.put(Session("x", 1, 2, 0.0, 0.0, 0, 0.0, 0, 0.0, 0.0)); Store.remove(Store.sessions[0])
        assertFalse(Store.file("x").exists() || Store.hlFile("x").exists() || Store.sessions.isNotEmpty())
    }
}
