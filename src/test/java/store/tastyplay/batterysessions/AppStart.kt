package store.tastyplay.batterysessions

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import org.junit.Test

/**
 * The app's start in its host, Robolectric: the device gets a charging battery, MainActivity is
 * launched as the user launches it, and the texts on its screen are printed.
 * Run with `mvn -B test -Dtest=AppStart`; the normal test run leaves it out.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        battery(app)
        launch()
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.children.flatMap(::texts)
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
    }
}
