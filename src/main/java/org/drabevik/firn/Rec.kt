/*
 * Keeps one process-wide session in Compose state, so composables that read these fields recompose
 * when the fields are reassigned. points is an ordinary list, so adding fixes to it does not
 * trigger recomposition by itself.
 */
package org.drabevik.firn

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Observable recording/simulation session state. */
object Rec {
    var recording by mutableStateOf(false)
    var simulating by mutableStateOf(false)
    /**
     * Starts as "ski", the same default that Resort.kind uses.
     */
    var kind by mutableStateOf("ski")
    var detected by mutableStateOf(false)
    val highlights = mutableStateListOf<Highlight>()
    var baro by mutableStateOf(false)
    /**
     * Stays zero until a start time is assigned.
     */
    var startedAt by mutableLongStateOf(0L)
    var stats by mutableStateOf(Stats())
    var runs by mutableStateOf<List<Run>>(emptyList())
    var version by mutableIntStateOf(0)
    var lastFix by mutableLongStateOf(0L)
    var accuracy by mutableStateOf(0f)

    /** Recorded fixes for this session. */
    val points = mutableListOf<Pt>()

    var chooseFor by mutableStateOf<String?>(null)
}
