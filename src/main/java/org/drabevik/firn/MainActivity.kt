package org.drabevik.firn

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Store must be initialized before currentSession is read.
        Store.init(this)
        // A session is still open but nothing is recording: resume it.
        val id = Store.currentSession
        if (id != null && !Rec.recording) {
            if (id.startsWith("test-")) {
                // Test sessions are not resumed: stop the tracking service instead.
                TrackingService.stop(this)
            } else if (hasLocation()) {
                // Without fine location permission the session stays open but is not resumed.
                TrackingService.start(this)
            }
        }
        setContent { App() }
    }

    override fun onResume() {
        super.onResume()
        // Sync runs quietly on every return to the foreground.
        Sync.run(this, quiet = true)
    }

    private fun hasLocation() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
}
