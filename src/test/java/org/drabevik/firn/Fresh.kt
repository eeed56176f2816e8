package org.drabevik.firn

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/**
 * Each test's start, before MainActivity: Store loads this test's app anew (Store.init loads once
 * per JVM) and Rec is idle; with serve, the stub server runs on a free loopback port, and with login
 * the user anna is logged in to it.
 */
class Fresh(private val serve: Boolean = false, private val login: Boolean = false, private vararg val settings: String) :
    ExternalResource() {
    lateinit var url: String
    private var proc: Process? = null

    override fun before() {
        Store::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(Store, null)
        Store.init(ApplicationProvider.getApplicationContext())
        Store.syncing = false; Store.syncMsg = ""; Store.newVersion = 0
        Rec.recording = false; Rec.simulating = false; Rec.chooseFor = null; Rec.points.clear(); Rec.highlights.clear()
        if (!serve && !login) return
        val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        proc = ProcessBuilder("java", "stubs/FirnServer.java", "port=$port", *settings).redirectErrorStream(true).start()
        proc!!.inputStream.bufferedReader().readLine()  // "Firn server on …" once it listens
        url = "http://127.0.0.1:$port"
        Store.server = url
        if (login) Api.login(url, "anna", "sneeuw")
    }

    override fun after() { proc?.destroy() }
}

/** Waits for the app's threads: what they post to the main looper runs here. */
fun until(done: () -> Boolean) {
    repeat(100) { if (done()) return; Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
    throw AssertionError("timed out")
}
