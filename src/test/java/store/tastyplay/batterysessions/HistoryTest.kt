/*
 * Tests the История tab on a book of four sessions. The list shows the newest three while counting
 * all four, and a session shows its detail figures. Deleting a session happens only after its
 * dialog. The whole-history list and both CSV exports stay behind ProPurchase until
 * setPaidForTest(true) is called.
 */
package store.tastyplay.batterysessions

import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class HistoryTest : AppTest() {
    /**
     * Readings at minutes 0, 1 and 2 give 3 readings and 2 min. Temperatures 300, 320 and 310 in
     * tenths give min/max 30.0/32.0 °C. The expected 1500.0 mA is the mean of 1,000,000 and
     * 2,000,000 µA only, so the unplugged third reading's 9,000,000 is left out.
     */
    private val newest = session(
        "Сессия 4",
        points = listOf(reading(0, 300, 1_000_000), reading(1, 320, 2_000_000), reading(2, 310, 9_000_000, plugged = 0)),
    )
    private val four = arrayOf(session("Сессия 1"), session("Сессия 2"), session("Сессия 3"), newest)

    @Test
    fun historyListsTheNewestThreeAndASessionShowsItsDetails() {
        start(*four)
        click("История", scroll = false)
        rule.onNodeWithText("4 сессий в книге").assertExists()
        rule.onNodeWithText("Сессия 1").assertDoesNotExist()
        rule.onNodeWithText("Сессия 2").assertExists()
        // The row shows its first reading's wall time, formatted by chargeTime.
        rule.onNodeWithText("Сессия 4")
            .assert(hasText(1_780_000_000_000L.chargeTime()))
            .assert(hasText("3 замеров · Остановлено пользователем"))
        click("Сессия 4")
        rule.onNodeWithText(
            "Замеров: 3\nВремя между первым и последним: 2 мин\nТемпература мин/макс: 30.0 °C / 32.0 °C" +
                "\nСредний ток сохранённых замеров: 1500.0 мА",
        ).assertExists()
        click("Назад", scroll = false)
        rule.onNodeWithText("4 сессий в книге").assertExists()
    }

    @Test
    fun deletingASessionAfterItsDialogRemovesItFromTheBook() {
        start(*four)
        click("История", scroll = false)
        click("Сессия 4")
        click("Удалить сессию")
        click("Удалить", scroll = false)
        assertEquals(listOf("Сессия 1", "Сессия 2", "Сессия 3"), ChargingBook.parse(bookFile.readBytes()).sessions.map { it.label })
    }

    @Test
    fun wholeHistoryIsProAndListsEverySessionOncePaid() {
        start(*four)
        click("История", scroll = false)
        click("Вся история · PRO")
        // While unpaid, the tap only shows the toast and the PRO dialog, and the list stays at
        // three sessions.
        assertEquals("История сессий — функция PRO", ShadowToast.getTextOfLatestToast())
        assertEquals("Сессии зарядки PRO", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        rule.onNodeWithText("Сессия 1").assertDoesNotExist()
        ProPurchase.setPaidForTest(true)
        rule.mainClock.advanceTimeBy(5_000)
        click("Вся история · PRO")
        rule.onNodeWithText("Сессия 1").assertExists()
    }

    @Test
    fun csvIsProThenWritesTheBookAndOneSessionToTheChosenFiles() {
        start(*four)
        click("История", scroll = false)
        click("CSV всей книги · PRO")
        // While unpaid, no save picker is started.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals("Сессии зарядки PRO", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ProPurchase.setPaidForTest(true)
        val book = File(app.cacheDir, "book.csv")
        click("CSV всей книги · PRO")
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick(book).action)
        assertEquals("Файл сохранён", ShadowToast.getTextOfLatestToast())
        val lines = book.readText().trimEnd().split("\r\n")
        // The file has one header line plus one row per reading: 2 + 2 + 2 rows from the first
        // three sessions and 3 from the newest give 9. Lines end in CRLF.
        assertEquals(1 + 9, lines.size)
        // The header begins with a byte-order mark and has quoted, semicolon-separated columns.
        assertEquals("\uFEFF\"Сессия ID\";\"Название\"", lines[0].substringBefore(";\"Источник\""))
        click("Сессия 4")
        val one = File(app.cacheDir, "one.csv")
        click("CSV этой сессии · PRO")
        pick(one)
        // The single-session file holds only that session's own 3 readings.
        assertEquals(1 + 3, one.readText().trimEnd().split("\r\n").size)
    }
}
