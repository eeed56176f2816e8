package org.drabevik.firn

/** A marked point of a session: time and position. */
data class Highlight(val t: Long, val lat: Double, val lon: Double)
