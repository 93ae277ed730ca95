/*
 * Tests the first screen after launch: the header and tabs, the Сейчас panel built from battery(),
 * and its message when no battery broadcast was sent.
 */
package store.tastyplay.batterysessions

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun startShowsHeaderAndTabsAndClosesAnInterruptedSession() {
        start(session("Прерванная", reason = null))
        listOf("Сессии зарядки", "Сейчас", "История", "Копии").forEach { rule.onNodeWithText(it).assertExists() }
        val closed = ChargingBook.parse(bookFile.readBytes()).sessions.single()
        // An open session with a null reason is closed at startup, and its reason is written to
        // the file.
        assertEquals("Запись прервана; время до последнего замера", closed.reason)
    }

    @Test
    fun nowShowsTheBatteryReading() {
        battery(app)
        start()
        rule.onNodeWithText("75 %").assertExists()
        // 315 tenths give 31.5 °C, 4200 mV give 4.2 В, and 1,200,000 µA give 1200.0 мА.
        rule.onNodeWithText("Сеть\nТемпература: 31.5 °C\nНапряжение: 4.2 В\nТок системы: 1200.0 мА").assertExists()
    }

    @Test
    fun nowSaysWhenAndroidGivesNoReading() {
        start()
        rule.onNodeWithText("Android не предоставил показания аккумулятора.").assertExists()
    }
}
