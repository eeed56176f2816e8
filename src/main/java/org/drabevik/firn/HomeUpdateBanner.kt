package org.drabevik.firn

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable

internal class HomeUpdateBanner(
	private val ctx: Context,
) {
	@Composable
	operator fun invoke() {
		// Update beschikbaar: de knop opent de APK op de server.
		Banner(
			"Er is een nieuwe versie van de app",
			"Downloaden"
		) {
			// trimEnd('/') keeps a single slash before firn.apk whether or not the server address
			// ends in one.
			ctx.startActivity(
				Intent(
					Intent.ACTION_VIEW,
					Uri.parse(Store.server.trimEnd('/') + "/firn.apk"),
				)
			)
		}
	}
}
