/*
 * One resort's id, name, country and position, with defaults for kind and grade.
 */
package org.drabevik.firn

data class Resort(
    val id: Int, val name: String, val country: String,
    val lat: Double, val lon: Double,
    val kind: String = "ski",
    val grade: String = "",
)
