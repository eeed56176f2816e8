package org.drabevik.firn

import java.util.Calendar
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Generates deterministic (seeded) synthetic tracks as `Pt` samples, one per simulated second.
 */
object Simulator {
    // lift gain (m), extra climb in the middle of the run (m)
    private val RUNS = listOf(
        450 to 0, 600 to 0, 300 to 20, 40 to 0,
        520 to 0, 250 to 25, 700 to 0, 35 to 0,
    )
    /**
     * Sum of the lift gains in RUNS (450+600+300+40+520+250+700+35 = 2895); the extra mid-run
     * climbs are not counted.
     */
    const val EXPECTED_VERT = 2895
    /**
     * Equals RUNS.size, one run per entry.
     */
    const val EXPECTED_RUNS = 8
    /**
     * Approach of 150 m plus the 450 m ascent in climb().
     */
    const val EXPECTED_ASCENT = 600
    const val EXPECTED_HIKE = 900
    const val SPEEDUP = 60

    /** A simulated ski day starting at (lat0, lon0). */
    fun day(lat0: Double, lon0: Double, dayStart: Long): List<Pt> {
        // Seeded with the start time, so the same dayStart always yields the same track; hike and
        // climb add 1 or 2 so their noise differs.
        val rnd = Random(dayStart)
        val out = mutableListOf<Pt>()
        var t = dayStart
        var lat = lat0
        var lon = lon0
        var alt = 2000.0
        val mLat = 111_320.0
        // A degree of longitude shrinks with cos(latitude), so metres are converted per axis.
        val mLon = 111_320.0 * cos(Math.toRadians(lat0))

        // Noise goes only into the emitted sample, never into lat/lon/alt, so the track does not
        // drift: ±1.5 m horizontally, ±0.8 m in altitude.
        fun emit() {
            out += Pt(
                t,
                lat + rnd.nextDouble(-1.5, 1.5) / mLat,
                lon + rnd.nextDouble(-1.5, 1.5) / mLon,
                alt + rnd.nextDouble(-0.8, 0.8),
                5f,
            )
            t += 1_000L
        }

        fun step(speedMs: Double, headingDeg: Double, dAlt: Double) {
            lat += speedMs * cos(Math.toRadians(headingDeg)) / mLat
            lon += speedMs * sin(Math.toRadians(headingDeg)) / mLon
            alt += dAlt
            emit()
        }

        // Ride the lift up to the given altitude.
        fun lift(toAlt: Double) {
            // Clamping the last step lands exactly on toAlt; 450 m at 1.6 m/s takes 282 samples.
            while (alt < toAlt) step(4.0, 20.0, minOf(1.6, toAlt - alt))
        }
        fun descend(toAlt: Double, heading: Double) {
            var i = 0
            while (alt > toAlt) {
                // Speed ranges from 3 to 19 m/s; altitude drops by 0.22 m per m/s, and the heading
                // swings ±35°.
                val v = 9.0 + 6.0 * sin(i / 25.0) + rnd.nextDouble(0.0, 4.0)
                step(v, heading + 35.0 * sin(i / 18.0), -minOf(0.22 * v, alt - toAlt))
                i++
            }
        }

        RUNS.forEachIndexed { i, (gain, climbM) ->
            lift(2000.0 + gain)
            repeat(20) { emit() } // standstill at the top
            val heading = 200.0 + i * 7
            if (climbM > 0) {
                val mid = 2000.0 + gain / 2.0
                descend(mid, heading)
                // Unclamped, so it may overshoot; 20 m at 0.5 m/s takes 40 samples.
                while (alt < mid + climbM) step(2.0, heading, 0.5) // short climb mid-run
                descend(2000.0, heading)
            } else {
                descend(2000.0, heading)
            }
            // 1200 one-second samples, 20 minutes.
            if (i == 3) repeat(1200) { emit() } // long break after the fourth run
        }
        return out
    }

    /** A hiking day: tours up to a ridge (~900 m of ascent), pauses, walks back down. */
    fun hike(lat0: Double, lon0: Double, dayStart: Long): List<Pt> {
        val rnd = Random(dayStart + 2)
        val out = mutableListOf<Pt>()
        var t = dayStart
        var lat = lat0
        var lon = lon0
        var alt = 900.0
        val mLat = 111_320.0
        val mLon = 111_320.0 * cos(Math.toRadians(lat0))

        fun emit() {
            out += Pt(
                t,
                lat + rnd.nextDouble(-1.5, 1.5) / mLat,
                lon + rnd.nextDouble(-1.5, 1.5) / mLon,
                alt + rnd.nextDouble(-0.8, 0.8),
                5f,
            )
            t += 1_000
        }
        fun step(speedMs: Double, headingDeg: Double, dAlt: Double) {
            lat += speedMs * cos(Math.toRadians(headingDeg)) / mLat
            lon += speedMs * sin(Math.toRadians(headingDeg)) / mLon
            alt += dAlt
            emit()
        }
        // Tour up: 0.12 m per sample, weaving.
        var i = 0
        while (alt < 900.0 + EXPECTED_HIKE) {
            // 900 m at 0.12 m per sample takes 7500 samples, about 2 h 5 min.
            step(1.0, 230.0 + 40.0 * sin(i / 300.0), minOf(0.12, 900.0 + EXPECTED_HIKE - alt))
            i++
        }
        repeat(900) { emit() }     // summit pause
        while (alt > 900.0) step(1.2, 50.0, -minOf(0.25, alt - 900.0)) // walk back down
        return out
    }

    /** A climbing day: approach, long slow ascent with regular pauses, summit wait, descent. */
    fun climb(lat0: Double, lon0: Double, dayStart: Long): List<Pt> {
        val rnd = Random(dayStart + 1)
        val out = mutableListOf<Pt>()
        var t = dayStart
        var lat = lat0
        var lon = lon0
        var alt = 1600.0
        val mLat = 111_320.0
        val mLon = 111_320.0 * cos(Math.toRadians(lat0))

        fun emit() {
            out += Pt(
                t,
                lat + rnd.nextDouble(-1.5, 1.5) / mLat,
                lon + rnd.nextDouble(-1.5, 1.5) / mLon,
                alt + rnd.nextDouble(-0.8, 0.8),
                5f,
            )
            t += 1_000
        }
        fun step(speedMs: Double, headingDeg: Double, dAlt: Double) {
            lat += speedMs * cos(Math.toRadians(headingDeg)) / mLat
            lon += speedMs * sin(Math.toRadians(headingDeg)) / mLon
            alt += dAlt
            emit()
        }
        // approach 150 m, wait, then a long slow ascent (0.25 m/s) with a pause every 900 steps
        val base = alt
        while (alt < base + 150) step(1.0, 40.0, 0.12)
        repeat(300) { emit() }
        val toAlt = alt + 450.0
        var i = 0
        // 450 m at 0.15 m per sample takes 3000 samples, so three 240 s pauses (after 900, 1800
        // and 2700).
        while (alt < toAlt) { step(0.25, 10.0 + 30.0 * sin(i / 90.0), minOf(0.15, toAlt - alt)); i++; if (i % 900 == 0) repeat(240) { emit() } }
        repeat(900) { emit() }
        while (alt > base) step(1.2, 220.0, -minOf(0.28, alt - base))  // one descent back to the start altitude
        return out
    }

    /** 09:00 local on the day after the last test session, or six days ago if there is none. */
    fun nextDayStart(): Long {
        val last = Store.sessions.filter { it.test }.maxOfOrNull { it.start }
        // Uses the default time zone; adding a day across the year end rolls the year.
        return Calendar.getInstance().apply {
            if (last != null) {
                timeInMillis = last
                add(Calendar.DAY_OF_YEAR, 1)
            } else {
                add(Calendar.DAY_OF_YEAR, -6)
            }
            set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }
}
