/*
 * Shared helpers for the desk screens: parsing and formatting of comma-decimal numbers and rouble
 * amounts, Compose building blocks for a themed page, text fields, buttons and dialog forms, and
 * document export. Export runs in one direction: deskCsv or deskPdf build bytes, a caller wraps
 * them in a DeskOutput and passes it to the function from rememberDeskExporter. That function asks
 * the system for a target file and writes the bytes once the result returns. DeskAbout uses the
 * same exporter to save a JSON copy of a DeskBook. rememberDeskExporter must run during
 * composition, because its remembered state carries the pending output from launch to result.
 */
package store.tastyplay.batterysessions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.util.UUID
import org.json.JSONObject

/**
 * Returns a new random UUID string on every call.
 */
internal fun deskId() = UUID.randomUUID().toString()

/**
 * Accepts a comma or a dot as the separator, 1 to 9 integer digits and at most three fraction
 * digits, with no sign, so negatives never parse. For example, " 12,5 " becomes 12.5, "1.2345"
 * gives null, and "0" with positive set gives null.
 */
internal fun deskNumber(value: String, positive: Boolean = false): BigDecimal? {
    val s = value.trim().replace(',', '.')
    // The pattern also rejects empty input, exponents and thousands separators.
    if (!s.matches(Regex("""\d{1,9}(\.\d{1,3})?"""))) return null
    val n = s.toBigDecimalOrNull() ?: return null
    // The upper bound is inclusive. For example, "999999999" passes the pattern but exceeds
    // 100000000, so it returns null.
    if (n > BigDecimal("100000000") || (positive && n <= BigDecimal.ZERO)) return null
    return n
}

/**
 * Rounds half up to two places and uses a comma. For example, 12.345 gives "12,35 ₽" and 5 gives
 * "5,00 ₽".
 */
internal fun deskMoney(value: BigDecimal) =
    value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',') + " ₽"

/**
 * toPlainString avoids exponent form after stripping zeros. For example, 12.500 gives "12,5" and
 * 100 still gives "100", not "1E+2".
 */
internal fun deskDecimal(value: BigDecimal) =
    value.stripTrailingZeros().toPlainString().replace('.', ',')

/**
 * Trims whitespace and keeps at most the first 120 characters.
 */
internal fun deskName(value: String) = value.trim().take(120)

internal fun deskToast(context: Context, value: String) =
    Toast.makeText(context, value, Toast.LENGTH_LONG).show()

@Composable
internal fun rememberDeskBook(seed: () -> JSONObject): DeskBook {
    val context = LocalContext.current
    return remember { DeskBook(context, seed) }
}

@Composable
internal fun DeskLayout(
    title: String,
    subtitle: String,
    content: @Composable ColumnScope.() -> Unit
) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Color(0xFF256375),
            background = Color(0xFFF7F8FA)
        )
    ) {
        // The header bar takes the theme primary colour, and the content column below it fills the
        // remaining height.
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primary) {
                Column(Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
                    Text(title, color = Color.White, fontSize = 22.sp)
                    Text(subtitle, color = Color(0xFFE4F0F2), fontSize = 12.sp)
                }
            }
            // weight(1f) gives content only the space left under the header, so long content must
            // scroll itself.
            Column(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 14.dp), content = content)
        }
    }
}

@Composable
internal fun DeskNotice(text: String) {
    Card(Modifier.fillMaxWidth().padding(vertical = 7.dp)) {
        Text(text, modifier = Modifier.padding(12.dp), fontSize = 13.sp)
    }
}

/**
 * The decimal flag only switches the keyboard and does no validation, so callers still parse the
 * text, for example with deskNumber.
 */
@Composable
internal fun DeskField(
    label: String,
    value: String,
    change: (String) -> Unit,
    decimal: Boolean = false,
    maxLines: Int = 1
) {
    OutlinedTextField(
        value = value,
        onValueChange = remember(change, maxLines) {
            { new -> change(new.take(if (maxLines > 1) 1200 else 120)) }
        },
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(
            keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Text
        ),
        singleLine = maxLines == 1,
        minLines = maxLines
    )
}

@Composable
internal fun DeskAction(text: String, enabled: Boolean = true, action: () -> Unit) {
    Button(
        onClick = action,
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        enabled = enabled
    ) { Text(text) }
}

/**
 * Tapping outside and the cancel button both call close. save does not close the dialog, so the
 * caller decides whether to close it. Content scrolls inside a column capped at 520 dp.
 */
@Composable
internal fun DeskForm(
    title: String,
    close: () -> Unit,
    save: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(save) { Text("Сохранить") } },
        dismissButton = { TextButton(close) { Text("Отмена") } },
        title = { Text(title) },
        text = {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                content = content
            )
        }
    )
}

@Composable
internal fun rememberDeskExporter(): (DeskOutput, Boolean) -> Unit {
    val context = LocalContext.current
    // This is plain remembered state. If the composition is recreated while the file picker is
    // open, it starts as null and the result is dropped without writing.
    val pending = remember { mutableStateOf<DeskOutput?>(null) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val output = pending.value
        // Cleared before writing, so a later result cannot reuse the same output.
        pending.value = null
        val uri = result.data?.data
        // A cancelled picker or a missing uri writes nothing and shows no message.
        if (result.resultCode == Activity.RESULT_OK && uri != null && output != null) {
            runCatching {
                // A null stream is turned into an error, so it lands in onFailure. afterSaved runs
                // only after the bytes are fully written.
                context.contentResolver.openOutputStream(uri, "w")?.use {
                    it.write(output.bytes)
                } ?: error("Файл недоступен")
            }.onSuccess {
                output.afterSaved()
                deskToast(context, "Файл сохранён")
            }.onFailure {
                deskToast(context, "Не удалось сохранить файл; данные книги остались на устройстве")
            }
        }
    }
    // The returned function stores the output, then opens the system create-document picker with
    // the output's MIME type and file name.
    return remember(launcher, context) {
        { output, needsPro ->
            fun save() {
                pending.value = output
                launcher.launch(
                    Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = output.mime
                        putExtra(Intent.EXTRA_TITLE, output.name)
                    }
                )
            }
            // With needsPro, the save is handed to ProUi.guard instead of being called directly.
            // The cast throws if the context is not a ComponentActivity.
            if (needsPro) ProUi.guard(context as ComponentActivity, "Сохранение документа", ::save)
            else save()
        }
    }
}

/**
 * Produces semicolon-separated CSV with every cell quoted, inner quotes doubled and CRLF after
 * each row, including the last.
 */
internal fun deskCsv(rows: List<List<String>>): ByteArray {
    fun cell(s: String): String {
        val clean = s.replace('\u0000', ' ')
        // Cells a spreadsheet would run as a formula get a leading quote, plain numbers stay as they are
        val activeFormula = clean.trimStart().firstOrNull() in setOf('=', '+', '-', '@')
        // Plain numbers such as "-12,5" keep their sign untouched. "=SUM(A1)" or a lone "-" gets a
        // leading quote.
        val protectedNumber = clean.matches(Regex("""-?\d+(?:[.,]\d+)?"""))
        val safe = if (activeFormula && !protectedNumber) "'$clean" else clean
        return "\"${safe.replace("\"", "\"\"")}\""
    }
    // The UTF-8 byte order mark comes first, before any row.
    return ("\uFEFF" + rows.joinToString("\r\n") { row -> row.joinToString(";") { cell(it) } } + "\r\n")
        .toByteArray(Charsets.UTF_8)
}

/**
 * Pages are 595 by 842 points, which is A4 at 72 points per inch. Text starts at x 38 and wraps at
 * 519 points, which leaves equal side margins. More than 6000 lines or 120 pages throws
 * IllegalArgumentException through require.
 */
internal fun deskPdf(title: String, lines: List<String>): ByteArray {
    require(lines.size <= 6000) { "Слишком много строк для документа" }
    val document = PdfDocument()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 11f
        color = android.graphics.Color.rgb(35, 49, 59)
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    val heading = Paint(paint).apply {
        textSize = 17f
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
    // These three values are shared state that next and write both change.
    var page: PdfDocument.Page? = null
    var pageNo = 0
    var y = 0f

    // Finishes the current page, starts a numbered one, draws the small header at y 30 and a
    // footer with today's date and the page number at y 817, then resets y to 62.
    fun next() {
        page?.let(document::finishPage)
        pageNo += 1
        require(pageNo <= 120) { "Документ превышает 120 страниц" }
        page = document.startPage(
            PdfDocument.PageInfo.Builder(595, 842, pageNo).create()
        )
        page!!.canvas.drawText(
            "Сессии зарядки",
            38f,
            30f,
            Paint(paint).apply { textSize = 9f }
        )
        page!!.canvas.drawText(
            "${LocalDate.now()} · $pageNo",
            450f,
            817f,
            Paint(paint).apply { textSize = 9f }
        )
        y = 62f
    }

    fun write(text: String, textPaint: Paint = paint) {
        val clean = text.replace('\r', ' ').replace('\t', ' ')
        for (paragraph in clean.split('\n')) {
            if (paragraph.isEmpty()) {
                // An empty paragraph is a 16-point gap and can itself start a new page.
                if (y + 16 > 785f) next()
                y += 16f
                continue
            }
            var rest = paragraph
            while (rest.isNotEmpty()) {
                if (y + 22 > 785f) next()
                // coerceAtLeast(1) guarantees progress even when one character is wider than the
                // line.
                var n = textPaint.breakText(rest, true, 519f, null).coerceAtLeast(1)
                if (n < rest.length) {
                    // Keep surrogate pairs together and prefer breaking on a space
                    if (n > 1 && rest[n - 1].isHighSurrogate()) n -= 1
                    val space = rest.substring(0, n).lastIndexOf(' ')
                    if (space > n / 2) n = space
                }
                page!!.canvas.drawText(rest.substring(0, n), 38f, y, textPaint)
                // trimStart drops the space the line was broken on, so the next line does not
                // start with it.
                rest = rest.substring(n).trimStart()
                y += if (textPaint === heading) 23f else 17f
            }
        }
    }

    // finally closes the document even when a limit check throws in the middle of writing.
    try {
        next()
        write(title, heading)
        y += 10f
        lines.forEach { write(it) }
        // The last open page must be finished before writeTo.
        page?.let(document::finishPage)
        page = null
        val output = ByteArrayOutputStream()
        document.writeTo(output)
        return output.toByteArray()
    } finally {
        document.close()
    }
}

@Composable
internal fun DeskAbout(book: DeskBook, export: (DeskOutput, Boolean) -> Unit) {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        DeskNotice(
            "Рабочие данные и расчёты остаются на устройстве. Покупка PRO — через Lava; " +
                "для оплаты и подтверждения доступа нужен интернет. " +
                "Автоматической продуктовой аналитики и рекламы нет."
        )
        // runCatching covers only book.backup() and the launch of the picker. Write failures are
        // reported later by the exporter's own callback.
        val backup = {
            runCatching {
                export(
                    DeskOutput(
                        "store.tastyplay.batterysessions.book.json",
                        "application/json",
                        book.backup()
                    ),
                    false
                )
            }.onFailure {
                deskToast(context, "Не удалось прочитать исходный файл")
            }
            Unit
        }
        DeskAction("Сохранить копию книги JSON", action = backup)
        DeskNotice(
            "Копия — обычный файл без пароля. Сохраните её в личной папке перед удалением приложения. " +
                "Импорт копии доступен в разделе мастерской."
        )
        // If no app can handle the view intent, the failure is caught and shown as a toast.
        val terms = {
            runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://apps-site.example/apps-pay/privacy"))
                )
            }.onFailure {
                deskToast(context, "Не удалось открыть браузер")
            }
            Unit
        }
        DeskAction("Условия и конфиденциальность", action = terms)
        Text(
            "Поддержка: support@mail.example\n" +
                "AndroidX и Jetpack Compose: Apache License 2.0. Версия 1.0.0.",
            modifier = Modifier.padding(vertical = 12.dp),
            fontSize = 13.sp
        )
    }
}
