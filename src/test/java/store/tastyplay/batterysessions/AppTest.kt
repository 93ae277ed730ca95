package store.tastyplay.batterysessions

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The device's battery, as Android gives it: a sticky broadcast and BatteryManager's current. */
fun battery(context: Context, plugged: Int = BatteryManager.BATTERY_PLUGGED_AC, present: Boolean = true) {
    context.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_PRESENT, present)
            .putExtra(BatteryManager.EXTRA_LEVEL, 75)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
            .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
            .putExtra(BatteryManager.EXTRA_PLUGGED, plugged),
    )
    shadowOf(context.getSystemService(BatteryManager::class.java))
        .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 1_200_000)
}

fun reading(minute: Int, temperature: Int = 300, current: Int = 1_000_000, plugged: Int = BatteryManager.BATTERY_PLUGGED_AC) =
    Reading(1_780_000_000_000L + minute * 60_000L, 1_000L + minute * 60_000L, 50 + minute, temperature, 4_200, current, plugged)

fun session(label: String, reason: String? = "Остановлено пользователем", points: List<Reading> = listOf(reading(0), reading(1))) =
    ChargeSession("id-$label", label, points, reason)

/**
 * The host's part: a known book on the device, MainActivity started as the user starts it, the
 * service that the app starts run as Android runs it, and a file that the user picks.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    val bookFile get() = File(app.filesDir, "charging-book.json")
    lateinit var activity: MainActivity
    private var scenario: ActivityScenario<MainActivity>? = null
    private var service: ServiceController<ChargeService>? = null

    @After
    fun stop() {
        scenario?.close()
        service?.destroy()
        ProPurchase.setPaidForTest(false)
    }

    fun start(vararg sessions: ChargeSession) {
        ChargeStore.save(app, ChargingBook(sessions.toList()), true)
        launch()
    }

    fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        rule.waitForIdle()
    }

    /** Tabs and dialog buttons have no scrolling parent; the rest is scrolled to first. */
    fun click(text: String, scroll: Boolean = true) {
        rule.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
        rule.waitForIdle()
    }

    /** Runs the intent that the app last sent to ChargeService, as Android would. */
    fun runService(): ChargeService {
        val intent = shadowOf(app).nextStartedService
        service = service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(ChargeService::class.java, intent).create().startCommand(0, 1)
        return service!!.get()
    }

    fun record(): ChargeService {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click("Записать сессию")
        return runService()
    }

    /** Answers the picker that the app started with the given file; returns the picker's intent. */
    fun pick(file: File): Intent {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
        return request.intent
    }
}
