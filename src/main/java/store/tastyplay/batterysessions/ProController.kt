package store.tastyplay.batterysessions

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable

/**
 * The PRO offer on one activity. Buying goes through Lava on its payment page in the browser.
 */
class ProController(private val activity: ComponentActivity) {
    fun show() {
        AlertDialog.Builder(activity)
            .setTitle("Сессии зарядки PRO")
            .setMessage(
                "PRO открывает просмотр всей истории сессий и CSV. Оплата — через Lava; " +
                    "для оплаты и подтверждения доступа нужен интернет.",
            )
            .setPositiveButton("Купить PRO") { _, _ ->
                runCatching {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/apps-pay/battery-sessions-pro")))
                }.onFailure { deskToast(activity, "Не удалось открыть браузер") }
            }
            .setNegativeButton("Закрыть", null)
            .show()
    }
}

/**
 * Shows its content; the offer itself is ProController's dialog.
 */
@Composable
fun ProShell(content: @Composable () -> Unit) {
    content()
}
