package org.drabevik.firn

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start in its host here, Robolectric: MainActivity as Android starts it, then the texts
 * of its screen. Not a test (Surefire's default run leaves it out): `mvn test -Dtest=Start`; with
 * -Dfirn.server, -Dfirn.user and -Dfirn.password it logs in and shows the home screen as well.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        show("Eerste scherm")
        val user = System.getProperty("firn.user") ?: return
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement(System.getProperty("firn.server", Store.server))
        fields[1].performTextInput(user)
        fields[2].performTextInput(System.getProperty("firn.password", ""))
        rule.onNodeWithText("Inloggen").performScrollTo().performClick()
        until { Store.syncMsg.isNotEmpty() && !Store.syncing }
        show("Na het inloggen")
    }

    private fun show(title: String) {
        rule.waitForIdle()
        println("== $title")
        for (n in rule.onAllNodes(SemanticsMatcher("alles") { true }, true).fetchSemanticsNodes())
            (n.config.getOrNull(SemanticsProperties.Text).orEmpty() +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText))).forEach { println(it) }
    }
}
