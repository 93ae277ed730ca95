/*
 * Keeps one ProController per activity between install and release, and gates PRO features. guard
 * runs the action at once when the purchase is active; otherwise it shows a long toast naming the
 * feature and asks that activity's controller to show itself.
 */
package store.tastyplay.batterysessions

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap

object ProUi {
    private val controllers = ConcurrentHashMap<ComponentActivity, ProController>()
    var revision by mutableIntStateOf(0)
    fun install(activity: ComponentActivity) {
        controllers.computeIfAbsent(activity) { ProController(activity) }
    }
    fun release(activity: ComponentActivity) { controllers.remove(activity) }
    /**
     * Does nothing for an activity that was never installed or has already been released.
     */
    fun show(activity: ComponentActivity) { controllers[activity]?.show() }
    fun guard(activity: ComponentActivity, scope: String, action: () -> Unit) {
        if (ProPurchase(activity).active()) action() else {
            Toast.makeText(activity, "$scope — функция PRO", Toast.LENGTH_LONG).show()
            show(activity)
        }
    }
}
