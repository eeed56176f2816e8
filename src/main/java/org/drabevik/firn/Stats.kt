package org.drabevik.firn

/** Aggregated track statistics. */
data class Stats(
    val distanceM: Double = 0.0,
    val vertM: Double = 0.0,
    val runs: Int = 0,
    val topKmh: Double = 0.0,
    val durationS: Long = 0L,
    val altM: Double = 0.0,
    val kmh: Double = 0.0,
    val ascentM: Double = 0.0,
    val maxAltM: Double = 0.0,
    val climbMh: Double = 0.0,    // climb rate, m/h
)
