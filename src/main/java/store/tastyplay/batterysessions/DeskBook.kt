/*
 * Keeps one schema-1 JSON document in an AtomicFile and exposes it, with an error message, as
 * Compose state. The constructor reads the file once: no file yields the seed, and a failed read
 * sets locked and also falls back to the seed. Writes go only through save, which replaces
 * document after a successful atomic write.
 */
package store.tastyplay.batterysessions

import android.content.Context
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import org.json.JSONObject

class DeskBook(private val context: Context, seed: () -> JSONObject) {
    private val atomic = AtomicFile(File(context.filesDir, "desk-book-v1.json"))
    private val loaded = runCatching { readStored() }
    // An unreadable stored book blocks all writes so the original file is kept intact.
    val locked: Boolean = loaded.isFailure
    var document by mutableStateOf(loaded.getOrNull() ?: seed())
        private set
    var error by mutableStateOf(if (locked) "Книга не прочитана. Исходный файл сохранён; изменения заблокированы. Сохраните копию и напишите в поддержку." else "")
        private set
    fun copy(): JSONObject = JSONObject(document.toString())
    /**
     * When locked, the stored bytes are returned unparsed so the unreadable original can still be
     * exported; otherwise the current document is pretty-printed.
     */
    fun backup(): ByteArray = if (locked) atomic.openRead().use(::readLimited) else document.toString(2).toByteArray()
    private fun readStored(): JSONObject? {
        // The .bak check matters because AtomicFile.openRead restores a leftover backup, so a book
        // whose last write was interrupted is still read.
        if (!atomic.baseFile.exists() && !File("${atomic.baseFile.path}.bak").exists()) return null
        val value = JSONObject(atomic.openRead().use { readLimited(it).toString(Charsets.UTF_8) })
        require(value.getInt("schema") == 1)
        return value
    }
    private fun readLimited(stream: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = stream.read(buffer); if (read < 0) break
            require(output.size() + read <= 2_000_000); output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }
    fun save(value: JSONObject): Boolean {
        if (locked) return false
        val result = runCatching {
            require(value.getInt("schema") == 1)
            val out = value.toString(2).toByteArray(Charsets.UTF_8); require(out.size <= 2_000_000)
            var stream: FileOutputStream? = null
            try { stream = atomic.startWrite(); stream.write(out); atomic.finishWrite(stream) }
            catch (caught: Exception) { stream?.let(atomic::failWrite); throw caught }
        }
        // Any failure, including the schema or size check, sets this same message and leaves
        // document unchanged; on success document becomes a re-parsed copy, so later edits to
        // value do not reach the state.
        if (result.isFailure) { error = "Не удалось сохранить книгу. Проверьте место на устройстве."; return false }
        document = JSONObject(value.toString()); error = ""; return true
    }
}
