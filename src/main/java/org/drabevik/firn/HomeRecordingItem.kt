package org.drabevik.firn

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * deniedState is only read here, to tell IdleCard whether permissions were refused.
 */
internal class HomeRecordingItem(
	private val ctx: Context,
	private val perms: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
	private val confirmStopState: MutableState<Boolean>,
	private val deniedState: MutableState<Boolean>,
) {
	@Composable
	operator fun invoke() {
		// Tijdens opname de opnamekaart (stoppen vraagt eerst bevestiging),
		// anders de kaart om een opname te starten.
		if (Rec.recording) RecordingCard {
			// Only raises the confirmation flag; nothing is stopped here.
			confirmStopState.value = true
		} else IdleCard(
			denied = deniedState.value,
			onStart = { startRec(ctx, perms) },
		)
	}
}
