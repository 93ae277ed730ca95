package store.tastyplay.batterysessions

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The app's start in its host, Robolectric: the device gets a charging battery, MainActivity is
 * launched as the user launches it, and the texts on its screen are printed.
 * Run with `mvn -B test -Dtest=AppStart`; the normal test run leaves it out.
 */
@RunWith(AndroidJUnit4::class)
class AppStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        battery(ApplicationProvider.getApplicationContext())
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            fun texts(node: SemanticsNode): List<String> =
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.children.flatMap(::texts)
            texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        }
    }
}
