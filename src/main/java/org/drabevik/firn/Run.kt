package org.drabevik.firn

/** One run with its drop, distance, duration and speeds. */
data class Run(
    val from: Int,
    val to: Int,
    val start: Long,
    val dropM: Double,
    val distM: Double,
    val durS: Long,
    val topKmh: Double,
    val avgKmh: Double,
)
