package org.drabevik.firn

import org.json.JSONArray
import org.json.JSONObject

/** A recorded session: ski day or tour (hike, via ferrata). */
data class Session(
    val id: String,
    val start: Long,
    val end: Long,
    val distanceM: Double,
    val vertM: Double,
    val runs: Int,
    val topKmh: Double,
    val durationS: Long,
    val lat: Double, val lon: Double,
    val resortId: Int = 0,     // 0 = none
    val resortName: String = "",
    val country: String = "",
    val synced: Boolean = false,
    val visitId: Int = 0,
    val test: Boolean = false,
    val baro: Boolean = false,
    val kind: String = "ski",  // "ski"; anything else counts as a tour
    val ascentM: Double = 0.0,
    val maxAltM: Double = 0.0,
    val grade: String = "",
    val rating: Int = 0,
    val partners: String = "",
    val note: String = "",
    val photos: List<String> = emptyList(),
    val highlights: List<Highlight> = emptyList(),
    val detected: String? = null, // stored as "" in JSON when absent
    val ready: Boolean = false,
) {
    /**
     * True when ready is set even if resortId is 0 and resortName is empty; a resortName of only
     * spaces does not count.
     */
    val hasResort get() = ready || resortId != 0 || resortName.isNotBlank()
    /**
     * ferrata and hike need an exact kind match, while tour is true for every kind other than
     * "ski", so a kind of "climb" is a tour but neither a ferrata nor a hike.
     */
    val ferrata get() = kind == "ferrata"
    val hike get() = kind == "hike"
    val tour get() = kind != "ski"

    /**
     * Each property is written under its own name, and from reads the same keys back, so renaming
     * a key in one of them means changing it in the other.
     */
    fun json(): JSONObject = JSONObject().apply {
        put("id", id); put("start", start); put("end", end)
        put("distanceM", distanceM); put("vertM", vertM); put("runs", runs)
        put("topKmh", topKmh); put("durationS", durationS)
        put("lat", lat); put("lon", lon)
        put("resortId", resortId); put("resortName", resortName); put("country", country)
        put("synced", synced); put("visitId", visitId); put("test", test); put("baro", baro)
        put("kind", kind); put("ascentM", ascentM); put("maxAltM", maxAltM)
        put("grade", grade); put("rating", rating)
        put("partners", partners); put("note", note); put("photos", JSONArray(photos))
        // each highlight as [t, lat, lon]
        put("highlights", JSONArray(highlights.map {
            // Highlight fields go in by position, so from must read index 0 as the time and
            // indexes 1 and 2 as latitude and longitude.
            JSONArray(listOf(it.t, it.lat, it.lon))
        }))
        // Because from maps a blank string back to null, a detected value of "" or only spaces
        // also becomes null after a round trip.
        put("detected", detected ?: ""); put("ready", ready)
    }

    companion object {
        /**
         * The ten fields from id to lon are read with get calls and throw JSONException if absent;
         * later fields use opt calls, which fall back to 0, "" or false, with kind defaulting to
         * "ski". Missing photo or highlight arrays become empty lists, but each highlight entry
         * must hold at least three values.
         */
        fun from(o: JSONObject) = Session(
            id = o.getString("id"), start = o.getLong("start"), end = o.getLong("end"),
            distanceM = o.getDouble("distanceM"), vertM = o.getDouble("vertM"),
            runs = o.getInt("runs"), topKmh = o.getDouble("topKmh"), durationS = o.getLong("durationS"),
            lat = o.getDouble("lat"), lon = o.getDouble("lon"),
            resortId = o.optInt("resortId"), resortName = o.optString("resortName"),
            country = o.optString("country"), synced = o.optBoolean("synced"),
            visitId = o.optInt("visitId"), test = o.optBoolean("test"), baro = o.optBoolean("baro"),
            kind = o.optString("kind", "ski"), ascentM = o.optDouble("ascentM", 0.0),
            maxAltM = o.optDouble("maxAltM", 0.0), grade = o.optString("grade"),
            rating = o.optInt("rating"), partners = o.optString("partners"), note = o.optString("note"),
            photos = o.optJSONArray("photos")?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList(),
            highlights = o.optJSONArray("highlights")?.let { a ->
                List(a.length()) { val h = a.getJSONArray(it); Highlight(h.getLong(0), h.getDouble(1), h.getDouble(2)) }
            } ?: emptyList(),
            detected = o.optString("detected").takeIf { it.isNotBlank() },
            ready = o.optBoolean("ready"),
        )
    }
}
