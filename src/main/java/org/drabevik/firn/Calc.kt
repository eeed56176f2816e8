package org.drabevik.firn

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Geometry and track analysis. Pure, no Android types. */
object Calc {
    /** Minimum height in meters of a descent run. */
    const val RUN_MIN_M = 30.0

    fun haversine(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
        val r = 6_371_000.0
        val rl1 = Math.toRadians(la1)
        val rl2 = Math.toRadians(la2)
        val dl = Math.toRadians(lo2 - lo1)
        // The min clamp keeps rounding error from pushing the asin argument above 1, which would
        // give NaN; the result is in meters.
        return 2 * r * asin(min(1.0, sqrt(sin((rl2 - rl1) / 2).let { it * it } + cos(rl1) * cos(rl2) * sin(dl / 2).let { it * it })))
    }

    /** Centered moving-average smoothing over window, shrinking the window at the edges. */
    private fun smooth(v: List<Double>, w: Int = 9): DoubleArray {
        // With fewer samples than the window the input comes back unsmoothed.
        if (v.size < w) return v.toDoubleArray()
        val h = w / 2
        return DoubleArray(v.size) { i ->
            val a = max(0, i - h)
            val b = min(v.size, i + h + 1)
            // Near the edges fewer samples are averaged: with w = 9, i = 0 averages indices 0..4.
            v.subList(a, b).sum() / (b - a)
        }
    }

    fun stats(pts: List<Pt>, window: Int = 9): Stats {
        if (pts.size < 2) return Stats(altM = pts.lastOrNull()?.alt ?: 0.0)
        var dist = 0.0; var maxSpeed = 0.0
        for (i in 1 until pts.size) {
            val d = haversine(pts[i - 1].lat, pts[i - 1].lon, pts[i].lat, pts[i].lon)
            dist += d
            val dt = (pts[i].t - pts[i - 1].t) / 1000.0
            // Gaps of 30 s or more and non-increasing timestamps are left out of max speed; 160
            // km/h or more is dropped.
            if (dt > 0 && dt < 30) {
                val kmh = d / dt * 3.6
                if (kmh < 160) maxSpeed = max(maxSpeed, kmh)
            }
        }
        val alt = smooth(pts.map { it.alt }, window)
        // Each run is rounded to whole meters before summing; runCount counts these descent runs.
        val segs = if (alt.size >= 5) zigzagDescents(alt).map { Math.round(it).toDouble() } else emptyList()
        val descent = segs.sum()
        val runCount = segs.size
        val ascent = if (alt.size >= 5) ascentOf(alt) else 0.0
        // The last point always matches, so this indexes the first fix of the last 10 minutes.
        val recentStart = pts.indexOfFirst { it.t >= pts.last().t - 600_000 }.coerceAtLeast(0)
        val rdt = (pts.last().t - pts[recentStart].t) / 60000.0
        // Needs at least 2 minutes of span; m/min times 60 gives m/h.
        val vspeed = if (rdt >= 2) (alt.last() - alt[recentStart]) / rdt * 60 else 0.0
        // Current speed averaged over the last 6 fixes.
        val recentFixes = pts.takeLast(6)
        var rdist = 0.0
        for (i in 1 until recentFixes.size) rdist += haversine(
            recentFixes[i - 1].lat, recentFixes[i - 1].lon, recentFixes[i].lat, recentFixes[i].lon
        )
        val rsec = (recentFixes.last().t - recentFixes.first().t) / 1000.0
        val curSpeed = if (rsec > 0) rdist / rsec * 3.6 else 0.0
        val cur = if (curSpeed < 160) curSpeed else 0.0
        return Stats(
            distanceM = dist,
            vertM = descent,
            runs = runCount,
            topKmh = maxSpeed,
            durationS = (pts.last().t - pts.first().t) / 1000,
            altM = alt.last(),
            kmh = cur,
            ascentM = ascent,
            maxAltM = alt.max(),
            climbMh = vspeed,
        )
    }

    /**
     * Guesses the sport of a finished recording from its track shape.
     * "ski" = enough lift climbing plus fast descents; "hike" and "ferrata" are
     * both slow climbs and only told apart by horizontal distance per second of
     * slow climbing.
     */
    fun detectKind(pts: List<Pt>, window: Int = 9): String? {
        if (pts.size < 60) return null
        val alt = smooth(pts.map { it.alt }, window)
        var lift = 0.0; var down = 0.0; var slow = 0.0; var lateral = 0.0
        var prev = 0
        for (i in 1 until pts.size) {
            val dt = (pts[i].t - pts[prev].t) / 1000.0
            // prev stays put until a sample 30 s or more later; a gap over 120 s moves prev
            // forward without counting anything.
            if (dt < 30) continue  // compare samples at least 30 s apart
            if (dt <= 120) {  // longer gaps are skipped
                val v = (alt[i] - alt[prev]) / dt
                // Rates are m/s; values between 0.4 and 1.0, or between -0.8 and 0.03, count
                // toward no bucket.
                when {
                    v in 1.0..8.0 -> lift += dt
                    v <= -0.8 -> down += dt
                    v in 0.03..0.4 -> {
                        slow += dt
                        lateral += haversine(pts[prev].lat, pts[prev].lon, pts[i].lat, pts[i].lon)
                    }
                }
            }
            prev = i
        }
        return when {
            lift >= 120 && down >= 60 -> "ski"
            // lateral / slow is horizontal meters per second of slow climbing.
            slow >= 600 && down < 60 -> if (lateral / slow >= 0.6) "hike" else "ferrata"
            else -> null
        }
    }

    /** Total climb in meters: the swings of the negated profile with 10 m hysteresis,
     *  including a final unfinished swing up if the track ends while climbing. */
    fun ascentOf(se: DoubleArray): Double {
        var total = 0.0
        // Descents of the negated profile are climbs of the original, so se[e] - se[s] is
        // positive; trimming is off so whole swings count.
        for ((s, e) in zigzagRuns(DoubleArray(se.size) { -se[it] }, 10.0, trim = false)) total += se[e] - se[s]
        return Math.round(total).toDouble()
    }

    /** Descent in meters for each zigzag segment, from a peak to a valley at least h meters lower. */
    fun zigzagDescents(se: DoubleArray, h: Double = RUN_MIN_M): List<Double> =
        zigzagRuns(se, h).map { (s, e) -> se[s] - se[e] }

    /** Descent runs (zigzag peak -> valley) with distance, duration and speeds. */
    fun runs(pts: List<Pt>, window: Int = 9): List<Run> {
        if (pts.size < 5) return emptyList()
        val alt = smooth(pts.map { it.alt }, window)
        val out = mutableListOf<Run>()
        for ((s, e) in zigzagRuns(alt)) {
            var dist = 0.0; var maxSpeed = 0.0
            for (i in s + 1..e) {
                val d = haversine(pts[i - 1].lat, pts[i - 1].lon, pts[i].lat, pts[i].lon)
                dist += d
                val dt = (pts[i].t - pts[i - 1].t) / 1000.0
                if (dt > 0 && dt < 30) {
                    val kmh = d / dt * 3.6
                    if (kmh < 160) maxSpeed = max(maxSpeed, kmh)
                }
            }
            val drop = alt[s] - alt[e]
            val dtot = (pts[e].t - pts[s].t) / 1000
            out.add(Run(s, e, pts[s].t, drop, dist, dtot, maxSpeed, if (dtot > 0) dist / dtot * 3.6 else 0.0))
        }
        return out
    }

    /**
     * Zigzag detection with h meters hysteresis.
     * Returns descent runs `(s, e)` from peak to valley: se[s] - se[e] > 0,
     * including a final unfinished descent of at least h.
     *
     * With `trim` (default), each run's endpoints also get narrowed: while the
     * altitude drops less than 1 m within the next 3 samples after the start
     * (or before the end), that endpoint is moved inwards.
     */
    fun zigzagRuns(se: DoubleArray, h: Double = RUN_MIN_M, trim: Boolean = true): List<Pair<Int, Int>> {
        val runs = mutableListOf<Pair<Int, Int>>()
        var s = 0; var e = 0; var hi = 0; var lo = 0
        var dir = 0  // -1 descending, 0 unknown, +1 climbing
        for (i in 1 until se.size) {
            val a = se[i]
            if (dir == 0) {
                if (a > se[hi]) hi = i
                if (a < se[lo]) lo = i
                // Direction stays unknown until altitude moves h away from the highest or lowest
                // sample so far; that extreme becomes the run start.
                if (se[hi] - a >= h) { s = hi; e = i; dir = -1 }
                else if (a - se[lo] >= h) { s = lo; e = i; dir = 1 }
            } else if (dir == -1) {
                // The valley extends while altitude keeps dropping; a descent is stored only once
                // a rebound of at least h confirms it, and climbs are never stored.
                if (a < se[e]) e = i
                else if (a - se[e] >= h) { runs.add(s to e); s = e; e = i; dir = 1 }
            } else {
                if (a > se[e]) e = i
                else if (se[e] - a >= h) { s = e; e = i; dir = -1 }
            }
        }
        if (dir == -1 && se[s] - se[e] >= h) runs.add(s to e)  // unfinished descent

        if (!trim) return runs
        // Shave endpoints to where altitude actually starts changing.
        val flat = 1.0
        return runs.map { (a, b) ->
            var rs = a; var re = b
            // min keeps the look-ahead inside the run; a run with no 1 m drop can shrink to rs ==
            // re.
            while (rs < re && se[rs] - se[min(rs + 3, re)] < flat) rs++
            while (re > rs && se[max(re - 3, rs)] - se[re] < flat) re--
            rs to re
        }
    }

    fun gpx(pts: List<Pt>): String {
        // UTC formatting matches the literal Z suffix.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val b = StringBuilder("""<?xml version="1.0" encoding="UTF-8"?>""").append("\n")
        b.append("""<gpx version="1.1" creator="Firn Android" xmlns="http://www.topografix.com/GPX/1/1"><trk><name>Firn</name><trkseg>""").append("\n")
        // Locale.US forces a dot decimal separator in the elevation on any device locale.
        for (p in pts) b.append("""<trkpt lat="${p.lat}" lon="${p.lon}"><ele>${"%.1f".format(Locale.US, p.alt)}</ele><time>${iso.format(p.t)}</time></trkpt>""").append("\n")
        b.append("</trkseg></trk></gpx>\n")
        return b.toString()
    }

    fun read(file: File): List<Pt> {
        val out = mutableListOf<Pt>()
        if (!file.exists()) return out
        file.forEachLine { line ->
            val f = line.split(',')
            // Lines with fewer than five fields or an unparsable number are skipped silently.
            if (f.size >= 5) runCatching { out.add(Pt(f[0].toLong(), f[1].toDouble(), f[2].toDouble(), f[3].toDouble(), f[4].toFloat())) }
        }
        return out
    }

    /**
     * Field order must match what read parses: time, lat, lon, alt, accuracy.
     */
    fun line(p: Pt) = "${p.t},${p.lat},${p.lon},${p.alt},${p.acc}\n"
}
