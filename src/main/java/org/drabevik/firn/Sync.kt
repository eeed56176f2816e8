/*
 * Uploads pending sessions on a background thread, then refreshes resorts and checks for a newer
 * release. Store state is changed only through posts to the main looper. The syncing flag blocks
 * overlapping runs and is cleared in the last post, whatever the outcome.
 */
package org.drabevik.firn

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Stuurt niet-gesynchroniseerde opnames met een station naar Firn,
 * ververst daarna de stations en kijkt of er een nieuwere versie is.
 */
object Sync {
    /**
     * Posts run on the UI thread, where Compose state and Store writes are made.
     */
    private val main = Handler(Looper.getMainLooper())

    fun run(ctx: Context, quiet: Boolean = false) {
        // Returns without any message when logged out or already running.
        if (Store.token == null || Store.syncing) return
        Store.syncing = true
        if (!quiet) Store.syncMsg = "Bezig met synchroniseren…"
        // Snapshot taken before the thread starts; sessions added later wait for the next run.
        val todo = Store.sessions.filter { !it.synced && it.hasResort }
        Thread {
            var msg = ""
            try {
                var done = 0
                for (s in todo) {
                    val pts = Calc.read(Store.file(s.id))
                    // Skipped without being marked synced, so it is tried again next run.
                    if (pts.size < 2) continue
                    val (id, resort) = Api.upload(s, Calc.gpx(pts).toByteArray())
                    // An existing resortId is kept; the server's value is used only when it was 0.
                    main.post { // alleen synced, visitId en zo nodig resortId bijwerken
                        Store.put(s.copy(synced = true, visitId = id,
                            resortId = if (s.resortId != 0) s.resortId else resort))
                    }
                    done++
                }
                Api.refreshResorts()
                val latest = Api.latestVersion()
                val own = ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode
                main.post { Store.newVersion = if (latest > own) latest else 0 }
                // For example, done 1 gives "opname" and done 3 gives "opnames".
                msg = if (done > 0) "✓ $done ${if (done == 1) "opname" else "opnames"} naar Firn gestuurd"
                      else "✓ Alles staat in Firn"
            } catch (e: ApiError) {
                msg = e.message ?: "Er ging iets mis"
                // A message containing "uitgelogd" also clears the token.
                if (msg.contains("uitgelogd")) main.post { Store.logout() }
            } catch (e: Exception) {
                // Sessions uploaded before the failure stay marked synced through their own posts.
                msg = "Firn niet bereikbaar. Thuis op wifi gaat het vanzelf."
            }
            // Posted last from this thread, so it runs after the earlier posts in the queue.
            main.post { Store.syncMsg = msg; Store.syncing = false }
        }.start()
    }
}
