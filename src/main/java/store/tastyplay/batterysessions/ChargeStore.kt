/*
 * Keeps one in-memory charging book in a StateFlow and writes every change atomically to a single
 * JSON file. load runs once per process; if the file cannot be parsed, it locks the store, and
 * ordinary saves are refused until a recovering save succeeds. begin, append and finish each build
 * a new book from the current state and pass it to save, which publishes it only after the write
 * completes. Every mutator is synchronized on the object, so edits apply one at a time.
 */
package store.tastyplay.batterysessions

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.flow.MutableStateFlow

object ChargeStore {
    val state = MutableStateFlow(ChargingBook())
    val error = MutableStateFlow("")
    var locked = false
        private set
    private var loaded = false

    private fun file(context: Context) = AtomicFile(File(context.filesDir, "charging-book.json"))

    @Synchronized
    fun load(context: Context) {
        if (loaded) return; loaded = true
        // With neither the file nor its AtomicFile backup present, the empty default book stays in
        // place.
        val f = file(context); if (!f.baseFile.exists() && !File(f.baseFile.path + ".bak").exists()) return
        runCatching { f.openRead().use { ChargingBook.parse(it.chargeReadLimited()) } }
            .onSuccess { state.value = it }.onFailure {
                locked = true; error.value = "Книга не прочитана. Исходный файл сохранён. Можно восстановить вашу JSON-копию."
            }
    }

    @Synchronized
    fun save(context: Context, book: ChargingBook, recovering: Boolean = false): Boolean {
        if (locked && !recovering) return false
        val f = file(context); var out: FileOutputStream? = null
        return runCatching {
            val bytes = book.bytes(); require(bytes.size <= 8000000)
            // Keep a copy of the unreadable file before overwriting it
            if (locked && recovering && f.baseFile.exists()) f.baseFile.copyTo(File(context.filesDir, "unreadable-book-${System.currentTimeMillis()}.json"))
            out = f.startWrite(); out!!.write(bytes); f.finishWrite(out)
            state.value = book; locked = false; error.value = ""; true
        }.getOrElse {
            out?.let(f::failWrite); error.value = "Не удалось сохранить книгу. Предыдущая запись сохранена."; false
        }
    }

    @Synchronized
    fun begin(context: Context, label: String, reading: Reading): String? {
        load(context)
        // Refuses while locked, at 50 sessions, or while any session has no reason yet, so begin
        // never opens a second session alongside an open one.
        if (locked || state.value.sessions.size >= 50 || state.value.sessions.any{it.reason==null}) return null
        val session = ChargeSession(deskId(), label.take(100).ifBlank{"Зарядка"}, listOf(reading))
        return if (save(context, ChargingBook(state.value.sessions + session))) session.id else null
    }

    @Synchronized
    fun append(context: Context, id: String, reading: Reading): Boolean {
        val old = state.value.sessions.firstOrNull{it.id==id} ?: return false
        // Only an open session with fewer than 720 points takes a reading, and elapsed must not go
        // backwards, the same limits parse enforces.
        if (old.reason != null || old.points.size >= 720 || reading.elapsed < old.points.last().elapsed) return false
        return save(context, ChargingBook(state.value.sessions.map{if(it.id==id) it.copy(points=it.points+reading) else it}))
    }

    @Synchronized
    fun finish(context: Context, id: String, reason: String) {
        save(context, ChargingBook(state.value.sessions.map{if(it.id==id && it.reason==null) it.copy(reason=reason.take(150)) else it}))
    }

    @Synchronized
    fun finishInterrupted(context: Context) {
        load(context); if (ChargeService.running || state.value.sessions.none{it.reason==null}) return
        save(context, ChargingBook(state.value.sessions.map{if(it.reason==null) it.copy(reason="Запись прервана; время до последнего замера") else it}))
    }
}
