package store.tastyplay.batterysessions

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed before content is set, so ProUi.show finds this activity's controller.
        ProUi.install(this)
        ChargeStore.finishInterrupted(this)
        setContent { MaterialTheme { ChargeScreen() } }
    }
    /**
     * Removes the map entry so a destroyed activity isn't kept referenced.
     */
    override fun onDestroy() { ProUi.release(this); super.onDestroy() }
}
