/*
 * Immutable value holding t, lat, lon, alt and acc for one recorded fix.
 */
package org.drabevik.firn

data class Pt(val t: Long, val lat: Double, val lon: Double, val alt: Double, val acc: Float)
