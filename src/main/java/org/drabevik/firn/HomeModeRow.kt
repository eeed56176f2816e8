/*
 * Draws the home screen's top row: a mode switch on the left and a "Meer" button on the right that
 * opens a dropdown menu. The caller owns the menu-open and sim-dialog flags as MutableState, and
 * every menu item first sets menuState to false so the menu closes before its action runs. The sim
 * item only raises simDialogState, leaving the caller to show the dialog. Both the mode switch and
 * the sim item read Rec.recording, so they are disabled during a recording.
 */
package org.drabevik.firn

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.net.toUri

internal class HomeModeRow(
	private val menuState: MutableState<Boolean>,
	private val ctx: Context,
	private val grat: Boolean,
	private val simDialogState: MutableState<Boolean>,
) {
	@Composable
	operator fun invoke() {
		// Modus-wissel met rechts het menu. De modus is alleen kiesbaar als er
		// niet wordt opgenomen.
		Row(
			horizontalArrangement = Arrangement.Start,
			verticalAlignment = Alignment.CenterVertically,
		) {
			ModeSwitch(enabled = !Rec.recording)
			// The weight(1f) spacer takes all leftover width, which pushes the menu button to the
			// right edge of the row.
			Spacer(Modifier.weight(1f))
			// Wrapping the button and the DropdownMenu in one Box anchors the menu to the button's
			// position.
			Box(contentAlignment = Alignment.TopStart) {
				TextButton(onClick = { menuState.value = true }) {
					Text(
						"Meer",
						style = MaterialTheme.typography.labelLarge,
					)
				}
				DropdownMenu(
					expanded = menuState.value,
					onDismissRequest = { menuState.value = false },
				) {
					DropdownMenuItem(
						text = {
							Text("Batterij onbeperkt")
						},
						onClick = {
							menuState.value = false
							val pm = ctx.getSystemService(PowerManager::class.java)
							if (!pm.isIgnoringBatteryOptimizations(ctx.packageName)) {
								ctx.startActivity(
									Intent(
										Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
										"package:${ctx.packageName}".toUri(),
									)
								)
							}
						},
					)
					DropdownMenuItem(
						text = { simMenuItemText(grat) },
						onClick = {
							menuState.value = false
							simDialogState.value = true
						},
						enabled = !Rec.recording,
					)
					// Opens Store.server as given in whichever app handles ACTION_VIEW for that
					// URI.
					DropdownMenuItem(
						text = {
							Text("Open dashboard")
						},
						onClick = {
							menuState.value = false
							ctx.startActivity(
								Intent(
									Intent.ACTION_VIEW, Store.server.toUri(),
								)
							)
						},
					)
					DropdownMenuItem(
						text = {
							Text("Afmelden")
						},
						onClick = {
							menuState.value = false
							Store.logout()
						},
					)
				}
			}
		}
	}
}
