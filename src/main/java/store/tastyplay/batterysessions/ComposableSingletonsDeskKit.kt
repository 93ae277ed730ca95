/*
 * Keeps two composable RowScope lambdas, each created once, that show the Russian labels Save and
 * Cancel.
 */
package store.tastyplay.batterysessions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDeskKit {
  val `lambda-1`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Сохранить")
  }

  val `lambda-2`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Отмена")
  }
}
