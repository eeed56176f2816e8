/*
 * Holds the app's shared state in one singleton: Compose-observable fields for login, display mode
 * and sync status, a session list mirrored as a JSON array in SharedPreferences, and recording and
 * photo files under filesDir. init must run before any member that reads prefs or dir, because
 * both are lateinit; later init calls return early. Session changes go through put and remove,
 * which rewrite the whole stored array via persist, so memory and storage stay in step.
 */
package org.drabevik.firn

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import java.io.File

/**
 * ALL is not in KINDS, so it works only as a display mode; init and switchMode turn any value
 * outside KINDS into ALL.
 */
const val ALL = "all"
const val FERRATA = "ferrata"
const val HIKE = "hike"
const val SKI = "ski"

val KINDS = listOf(SKI, FERRATA, HIKE)

/**
 * Lokale opslag. Opnames staan als bestanden op het apparaat,
 * instellingen en de lijst met opnames in de SharedPreferences.
 */
object Store {
    // Set only in init; reading them earlier throws UninitializedPropertyAccessException.
    private lateinit var prefs: SharedPreferences
    private lateinit var dir: File
    lateinit var photoDir: File

    // Default used until init reads a saved value or login replaces it.
    var server by mutableStateOf("https://server.example")
    var token by mutableStateOf<String?>(null)
    var displayName by mutableStateOf("")
    /** Actieve soort: ski, ferrata, hike of all (alles). */
    var mode by mutableStateOf(SKI)
        private set
    // Each flag is true for exactly one value of mode.
    val grat: Boolean get() = mode == FERRATA
    val pad: Boolean get() = mode == HIKE
    val kaar: Boolean get() = mode == ALL

    // Plain list, not observable state; init and saveResorts replace it whole.
    var resorts = listOf<Resort>()
    // Newest first, because put inserts unknown sessions at index 0.
    val sessions = mutableStateListOf<Session>()

    var syncMsg by mutableStateOf("")
    var syncing by mutableStateOf(false)
    /** versienummer van een nieuwere release op Firn; 0 als er geen is. */
    var newVersion by mutableIntStateOf(0)

    fun init(ctx: Context) {
        // A second call returns here, so in-memory changes are not reloaded from storage.
        if (::prefs.isInitialized) return
        prefs = ctx.getSharedPreferences("firn", Context.MODE_PRIVATE)
        dir = File(ctx.filesDir, "tracks").apply { mkdirs() }
        photoDir = File(ctx.filesDir, "photos").apply { mkdirs() }
        server = prefs.getString("server", server)!!
        token = prefs.getString("token", null)
        displayName = prefs.getString("name", "")!!
        // A stored "hike" stays hike; a stored "all", a missing key or an unknown value all become
        // ALL.
        mode = prefs.getString("mode", ALL).let { if (it in KINDS) it!! else ALL }
        resorts = parseResorts(prefs.getString("resorts", "[]")!!)
        val arr = JSONArray(prefs.getString("sessions", "[]"))
        // Cleared first so the list matches exactly the stored array.
        sessions.clear()
        repeat(arr.length()) { sessions.add(Session.from(arr.getJSONObject(it))) }
    }

    /** soort van de huidige opname; los van de weergavemodus. */
    fun getCurrentKind(): String = prefs.getString("currentKind", SKI) ?: SKI
    // apply updates memory at once and writes to disk in the background.
    fun setCurrentKind(v: String) = prefs.edit().putString("currentKind", v).apply()

    /** onbekende soort valt terug op alles. */
    fun switchMode(m: String) {
        mode = if (m in KINDS) m else ALL
        prefs.edit().putString("mode", mode).apply()
    }

    /** id van de huidige opname. */
    var currentSession: String?
        get() = prefs.getString("current", null)
        set(v) { prefs.edit().putString("current", v).apply() }

    // One CSV per session id; remove deletes it together with the .hl file and photos.
    fun file(id: String) = File(dir, "$id.csv")
    /** .hl-bestand naast de CSV van dezelfde opname. */
    fun hlFile(id: String) = File(dir, "$id.hl")
    fun login(server: String, token: String, name: String) {
        this.server = server; this.token = token; displayName = name
        prefs.edit().putString("server", server).putString("token", token).putString("name", name).apply()
    }
    fun logout() { token = null; prefs.edit().remove("token").apply() }

    // Keeps the raw text, so the next init parses the same data.
    fun saveResorts(raw: String) { resorts = parseResorts(raw); prefs.edit().putString("resorts", raw).apply() }

    private fun parseResorts(raw: String): List<Resort> {
        // Unparsable text yields an empty list instead of an exception.
        val arr = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        return List(arr.length()) {
            val o = arr.getJSONObject(it)
            // A missing or blank kind becomes SKI; a null grade becomes an empty string.
            Resort(
                o.getInt("id"), o.getString("name"), o.optString("country"),
                o.getDouble("lat"), o.getDouble("lon"),
                o.optString("kind", SKI).ifBlank { SKI },
                if (o.isNull("grade")) "" else o.optString("grade"))
        }
    }

    /** dichtstbijzijnde n stations van deze soort, op afstand gesorteerd. */
    fun nearest(lat: Double, lon: Double, kind: String = SKI, n: Int = 8) =
        resortsOf(kind)
            .map { it to Calc.haversine(lat, lon, it.lat, it.lon) }
            .sortedBy { it.second }.take(n)

    // A known id is replaced in place and keeps its position; an unknown one goes on top.
    fun put(s: Session) {
        val i = sessions.indexOfFirst { it.id == s.id }
        if (i >= 0) sessions[i] = s else sessions.add(0, s)
        persist()
    }

    // Files are deleted before persist; photos are looked up by name under photoDir.
    fun remove(s: Session) {
        sessions.removeAll { it.id == s.id }
        file(s.id).delete()
        hlFile(s.id).delete()
        s.photos.forEach { File(photoDir, it).delete() }
        persist()
    }

    /** stations van precies deze soort. */
    fun resortsOf(kind: String): List<Resort> =
        resorts.filter { it.kind == kind }

    // Serializes the whole list on every change.
    private fun persist() {
        val arr = JSONArray(); sessions.forEach { arr.put(it.json()) }
        prefs.edit().putString("sessions", arr.toString()).apply()
    }
}
