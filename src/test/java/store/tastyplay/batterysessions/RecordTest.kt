/*
 * Drives recording through the real service lifecycle. The app asks for the notification
 * permission and sends an intent to ChargeService, which runService delivers as Android would.
 * Later tests change the battery broadcast and run the main looper to see how a session ends. The
 * recorded getter always reads the book's last session.
 */
package store.tastyplay.batterysessions

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class RecordTest : AppTest() {
    private val recorded get() = ChargeStore.state.value.sessions.last()

    @Test
    fun recordingStartsAfterThePermissionAndAppendsAReadingEveryMinute() {
        battery(app)
        start()
        rule.onNodeWithText("Название зарядки, необязательно").performTextInput("Ночная")
        click("Записать сессию")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val service = runService()
        assertEquals("Записывается сессия зарядки", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        assertEquals("Ночная", recorded.label)
        // The first reading is taken at once, from the level 75 that battery() broadcasts. Idling
        // 60 s adds the next reading, while the session stays open with a null reason.
        assertEquals(75, recorded.points.single().level)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(2, recorded.points.size)
        assertNull(recorded.reason)
    }

    @Test
    fun recordingIsRefusedUnpluggedAndAtFiftySessions() {
        battery(app, plugged = 0)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start()
        click("Записать сессию")
        assertEquals("Подключите зарядное устройство, затем начните запись.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
        battery(app)
        // Even when plugged in, a book of 50 sessions refuses a new one, and no service is
        // started.
        start(*Array(50) { session("Сессия $it") })
        click("Записать сессию")
        assertEquals("История содержит 50 сессий. Сохраните JSON-копию перед новой книгой.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun unpluggingEndsTheRecording() {
        battery(app)
        start()
        record()
        battery(app, plugged = 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Зарядное устройство отключено", recorded.reason)
        // Unplugging ends the session at once, and its last reading records plugged as 0.
        assertEquals(0, recorded.points.last().plugged)
    }

    @Test
    fun missingReadingsEndTheRecordingAtTheNextTick() {
        battery(app)
        start()
        record()
        battery(app, present = false)
        shadowOf(Looper.getMainLooper()).idle()
        // A broadcast with present = false does not end the session by itself. The next minute
        // tick finds no reading and ends it.
        assertNull(recorded.reason)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("Системные показания недоступны", recorded.reason)
    }

    @Test
    fun stopInTheAppOrTheNotificationEndsTheRecording() {
        battery(app)
        start()
        val service = record()
        val action = shadowOf(service).lastForegroundNotification.actions.single()
        assertEquals("Остановить", action.title)
        assertEquals(ChargeService.STOP, shadowOf(action.actionIntent).savedIntent.action)
        click("Остановить запись")
        // The in-app stop is another intent to the already running service, so runService hands it
        // to the same controller.
        runService()
        assertEquals("Остановлено пользователем", recorded.reason)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
