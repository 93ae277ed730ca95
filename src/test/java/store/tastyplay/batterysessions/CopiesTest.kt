/*
 * Tests the Копии tab and the PRO purchase path end to end. Each test seeds the store with start,
 * moves between screens with click, and answers the system file picker with pick. It then checks
 * the file on disk, the store's in-memory state or the intent the activity sent. Export, restore,
 * delete-all and the unreadable-book lock all go through ChargeStore, so the book file is read
 * back with ChargingBook.parse to see what was actually written.
 */
package store.tastyplay.batterysessions

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class CopiesTest : AppTest() {
    private val book = ChargingBook(listOf(session("Первая"), session("Вторая")))
    /**
     * This is a getter, so each use writes the file anew. Its one session has no reason; the
     * restore replaces that, as the asserts after Заменить show.
     */
    private val copy get() = File(app.cacheDir, "copy.json").apply { writeBytes(ChargingBook(listOf(session("Из копии", reason = null))).bytes()) }

    private fun restore(file: File) {
        click("Восстановить JSON")
        // Restoring must open an existing document, not create a new one.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(file).action)
    }

    @Test
    fun fullJsonCopyWritesTheBookToTheChosenFile() {
        start(*book.sessions.toTypedArray())
        click("Копии", scroll = false)
        val file = File(app.cacheDir, "book.json")
        click("Полная копия JSON")
        pick(file)
        assertEquals(book, ChargingBook.parse(file.readBytes()))
    }

    @Test
    fun restoringACopyReplacesTheBookAfterItsDialogAndABadFileKeepsIt() {
        start(*book.sessions.toTypedArray())
        click("Копии", scroll = false)
        // "[]" parses as JSON but is not a book, so it is refused with a toast, and both the
        // in-memory state and the file stay as they were.
        restore(File(app.cacheDir, "bad.json").apply { writeText("[]") })
        assertEquals("Файл не подходит или повреждён. Текущая история сохранена.", ShadowToast.getTextOfLatestToast())
        assertEquals(book, ChargeStore.state.value)
        restore(copy)
        // Nothing is replaced until the dialog is confirmed. Dialog buttons have no scrolling
        // parent, so scroll is false.
        click("Заменить", scroll = false)
        val restored = ChargingBook.parse(bookFile.readBytes()).sessions.single()
        assertEquals("imported", restored.origin)
        assertEquals("Восстановлено из копии; время до последнего замера", restored.reason)
    }

    @Test
    fun deletingTheWholeHistoryAfterItsDialogEmptiesTheBook() {
        start(*book.sessions.toTypedArray())
        click("Копии", scroll = false)
        click("Удалить всю историю")
        click("Удалить", scroll = false)
        assertEquals(ChargingBook(), ChargingBook.parse(bookFile.readBytes()))
    }

    @Test
    fun anUnreadableBookIsKeptAndLockedUntilACopyIsRestored() {
        ChargeStore.save(app, ChargingBook(), true)
        // The corrupt text is written straight to the file, bypassing the store.
        bookFile.writeText("{не книга")
        // A new process: the store reads its file again.
        ChargeStore::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
        launch()
        rule.onNodeWithText("Книга не прочитана. Исходный файл сохранён. Можно восстановить вашу JSON-копию.").assertExists()
        rule.onNodeWithText("Записать сессию").assertIsNotEnabled()
        // The lock keeps the unreadable original byte for byte, and recording stays disabled
        // meanwhile.
        assertEquals("{не книга", bookFile.readText())
        click("Копии", scroll = false)
        restore(copy)
        click("Заменить", scroll = false)
        // A confirmed restore moves the old text aside into exactly one file named
        // unreadable-book-…, then clears the lock and writes the copy.
        assertEquals("{не книга", app.filesDir.listFiles()!!.single { it.name.startsWith("unreadable-book-") }.readText())
        assertFalse(ChargeStore.locked)
        assertEquals("Из копии", ChargingBook.parse(bookFile.readBytes()).sessions.single().label)
    }

    @Test
    fun privacyAndTermsOpenTheBrowser() {
        start()
        click("Копии", scroll = false)
        click("Конфиденциальность и условия")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://apps.example/apps-pay/battery-sessions-privacy", intent.dataString)
    }

    @Test
    fun buyingProOpensTheLavaPaymentPage() {
        start()
        click("История", scroll = false)
        click("Вся история · PRO")
        // The PRO offer is a platform AlertDialog, not Compose, so its button is pressed through
        // the shadow. The main looper is then run before the started intent is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://apps.example/apps-pay/battery-sessions-pro", intent.dataString)
    }
}
