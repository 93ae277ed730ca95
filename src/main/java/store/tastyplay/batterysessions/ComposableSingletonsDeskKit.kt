package store.tastyplay.batterysessions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
internal object ComposableSingletonsDeskKit {
  val `lambda-1`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Сохранить")
  }

  val `lambda-2`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Отмена")
  }
}
