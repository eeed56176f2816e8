/*
 * Wraps the app's HTTP calls to one configured server. Each request is built by open, which puts
 * Store.server in front of the path and adds the stored Bearer token, and is finished by read,
 * which returns the body text or throws ApiError. login has to run first, because it sets the
 * server and stores the token that the other calls send by default. refreshResorts merges the
 * resorts of each kind into Store, and upload sends a session's fields, photos and GPX track as
 * one multipart body.
 */
package org.drabevik.firn

import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Kale HTTP-client met Bearer-token. */
object Api {
    /**
     * token is read from Store.token when the call is made; passing null sends no Authorization
     * header, which login needs. Trailing slashes are trimmed from the server, so path must start
     * with "/".
     */
    private fun open(path: String, method: String = "GET", token: String? = Store.token): HttpURLConnection =
        (URL(Store.server.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 6000
            readTimeout = 60000
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }

    private fun read(c: HttpURLConnection): String {
        val code = c.responseCode
        // If errorStream is null, body becomes an empty string instead of failing.
        val body = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
        // 401 alleen bij gewone endpoints: een mislukte /api/app/login is een wachtwoord-fout,
        // géén uitgelogd-melding
        if (code == 401 && c.url.path != "/api/app/login") throw ApiError("Je bent uitgelogd, log opnieuw in")
        // The message is the JSON "detail" field when the body parses and has one; otherwise it is
        // "Fout" plus the code, e.g. "Fout 500".
        if (code >= 400) throw ApiError(runCatching { JSONObject(body).getString("detail") }.getOrDefault("Fout $code"))
        return body
    }

    /** Login: server+account -> opgeslagen Bearer-token. */
    fun login(server: String, user: String, pass: String) {
        // The server is stored before open is called, because open builds the URL from
        // Store.server.
        Store.server = server.trim().trimEnd('/')
        val c = open("/api/app/login", "POST", token = null)
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // waarden moeten geurlencode: gebruikersnamen en apparaatnamen kunnen spaties bevatten
        val enc = { s: String -> URLEncoder.encode(s, "UTF-8") }
        val form = "username=${enc(user)}&password=${enc(pass)}&device=${enc(Build.MODEL)}"
        c.outputStream.use { it.write(form.toByteArray()) }
        val j = JSONObject(read(c))
        Store.login(Store.server, j.getString("token"), j.getString("display_name"))
    }

    /** Gebieden per soort ophalen: `{resorts:[...]}` -> samengevoegd opgeslagen. */
    fun refreshResorts() {
        val out = JSONArray()
        // There is one request per kind, and the results are saved only after all of them succeed.
        // An error on any kind throws before saveResorts, so the resorts already stored stay as
        // they were.
        for (kind in KINDS) {
            val arr = JSONObject(read(open("/api/resorts?kind=$kind"))).getJSONArray("resorts")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.put(JSONObject().apply {
                    put("id", o.getInt("id")); put("name", o.getString("name"))
                    put("country", o.optString("country")); put("lat", o.getDouble("lat")); put("lon", o.getDouble("lon"))
                    put("kind", kind)
                    // A JSON null grade is stored as an empty string.
                    put("grade", if (o.isNull("grade")) "" else o.optString("grade"))
                })
            }
        }
        Store.saveResorts(out.toString())
    }

    /** Nieuwste app-versie via /api/app/version. Bij elk falen 0. */
    fun latestVersion(): Int = runCatching {
        // A missing version field gives 0 through optInt. Any exception, such as a 401 or a
        // network error, also gives 0.
        JSONObject(read(open("/api/app/version"))).optInt("version")
    }.getOrDefault(0)

    /**
     * multipart/form-data: velden + foto's + de gpx als laatste "file". Alles wordt eerst
     * in een buffer opgebouwd zodat de lengte vooraf bekend is.
     */
    fun upload(s: Session, gpx: ByteArray): Pair<Int, Int> {
        // The boundary is built from the current time, e.g. firn1700000000000.
        val boundary = "firn${System.currentTimeMillis()}"
        val c = open("/api/app/upload", "POST")
        c.doOutput = true
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        val head = ByteArrayOutputStream()
        fun fld(name: String, value: String) {
            head.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
        }
        fun file(field: String, name: String, mime: String, bytes: ByteArray) {
            head.write("--$boundary\r\nContent-Disposition: form-data; name=\"$field\"; filename=\"$name\"\r\nContent-Type: $mime\r\n\r\n".toByteArray())
            head.write(bytes)
            head.write("\r\n".toByteArray())
        }
        // Field values are written into the body as plain text, without escaping.
        fld("client_id", s.id); fld("resort_id", s.resortId.toString()); fld("new_resort", s.resortName)
        fld("country", s.country); fld("test", if (s.test) "1" else "0"); fld("baro", if (s.baro) "1" else "0")
        fld("kind", s.kind)
        if (s.highlights.isNotEmpty())
            fld("highlights", JSONArray(s.highlights.map {
                JSONObject().put("t", it.t).put("lat", it.lat).put("lon", it.lon)
            }).toString())
        // tour-velden en foto's alleen bij een tour
        if (s.tour) {
            fld("grade", s.grade); fld("partners", s.partners); fld("rating", s.rating.toString())
            fld("note", s.note)
            // Photo names with no matching file in Store.photoDir are skipped without an error.
            for (name in s.photos) File(Store.photoDir, name).takeIf { it.exists() }
                ?.let { file("photos", it.name, "image/jpeg", it.readBytes()) }
        }
        // The GPX part's filename is the session id, with no extension.
        file("file", "${s.id}", "application/gpx+xml", gpx)
        head.write("--$boundary--\r\n".toByteArray())
        // vaste Content-Length in plaats van chunked
        c.setFixedLengthStreamingMode(head.size())
        c.outputStream.use {
            it.write(head.toByteArray())
        }
        val j = JSONObject(read(c))
        // If the response has no visit_id or resort_id, that value comes back as 0.
        return j.optInt("visit_id") to j.optInt("resort_id")
    }

    /** Eigen visit verwijderen. */
    fun deleteVisit(id: Int) { read(open("/api/visits/$id", "DELETE")) }
}
