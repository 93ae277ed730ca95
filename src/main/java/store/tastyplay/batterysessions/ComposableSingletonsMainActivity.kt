/*
 * Holds composable lambdas as fields of a singleton object, so each is created once and then
 * shared. rootContent passes ChargingApp to ProShell as its content, and the rest show fixed
 * Russian labels. Those typed RowScope.() -> Unit fit row slots such as button content, while the
 * plain () -> Unit ones fit slots such as dialog titles and text. The labels cover going back to
 * history, deleting a session, clearing, replacing or restoring the whole history, and cancelling.
 */
package store.tastyplay.batterysessions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivity {
  val rootContent: @Composable () -> Unit = @Composable {
    ProShell {
      ChargingApp()
    }
  }

  val `lambda-2`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "← История")
  }

  val `lambda-3`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Удалить сессию")
  }

  val `lambda-4`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Очистить историю после сохранения копии")
  }

  val `lambda-5`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Восстановить")
  }

  val `lambda-6`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Отмена")
  }

  val `lambda-7`: @Composable () -> Unit = @Composable {
    Text(text = "Заменить всю историю?")
  }

  val `lambda-8`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Удалить")
  }

  val `lambda-9`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Отмена")
  }

  val `lambda-10`: @Composable () -> Unit = @Composable {
    Text(text = "Удалить сессию?")
  }

  val `lambda-11`: @Composable () -> Unit = @Composable {
    Text(text = "Удалить всю историю из приложения?")
  }

  /**
   * The text warns that, without a full JSON copy saved from the Copies tab, the deleted history
   * cannot be restored.
   */
  val `lambda-12`: @Composable () -> Unit = @Composable {
    Text(
      text = "До удаления сохраните полную JSON-копию через вкладку «Копии». Без неё историю восстановить нельзя.",
    )
  }

  val `lambda-13`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Удалить историю")
  }

  val `lambda-14`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Отмена")
  }
}
