/*
 * Hosts the app's only screen. The activity registers its PRO controller and hands off to Compose,
 * and ChargingApp draws three tabs over the ChargeStore book: live battery readings with start and
 * stop of a recording, the session history with a graph and CSV export, and JSON backup, restore
 * and clearing. Readings, the service's running flag and the PRO state are polled every five
 * seconds rather than observed. Each change to the book is made from a confirmation dialog through
 * ChargeStore.save, after ChargeService.running is checked again.
 */
package store.tastyplay.batterysessions

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.Locale

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed before setContent so guard and show find a controller for this activity from
        // the first frame; onDestroy removes it so the map stops referencing a destroyed activity.
        ProUi.install(this)
        // Runs synchronously before setContent, so whatever it changes in the store is in place
        // when the book is first collected.
        ChargeStore.finishInterrupted(this)
        setContent { MaterialTheme { ComposableSingletonsMainActivity.rootContent() } }
    }
    override fun onDestroy() { ProUi.release(this); super.onDestroy() }
}

/**
 * State is held with remember, so it survives recomposition but not activity recreation; tab 0 is
 * Now, 1 is History and any other value is Copies.
 */
@Composable
fun ChargingApp() {
    val context = LocalContext.current
    val bookState = ChargeStore.state.collectAsState()
    val errorText = ChargeStore.error.collectAsState()
    val exporter = rememberDeskExporter()

    var tab by remember { mutableIntStateOf(0) }
    // The label and running values stay as MutableState objects, not only delegates, because
    // startRecording reads the label and sets running from the permission callback outside
    // composition.
    val labelState = remember { mutableStateOf("") }
    var label by labelState
    var selectedId by remember { mutableStateOf<String?>(null) }
    var reading by remember { mutableStateOf(deviceReading(context)) }
    val runningState = remember { mutableStateOf(ChargeService.running) }
    var running by runningState
    var historyUnlocked by remember { mutableStateOf(false) }
    var proActive by remember { mutableStateOf(ProPurchase(context).active()) }
    var importedBook by remember { mutableStateOf<ChargingBook?>(null) }
    var sessionToDelete by remember { mutableStateOf<ChargeSession?>(null) }
    var showClearHistory by remember { mutableStateOf(false) }

    // Refreshes reading, running and proActive every 5 seconds while the screen is composed; the
    // loop ends when the effect is cancelled on leaving composition, and a stop requested
    // elsewhere shows here within about five seconds.
    LaunchedEffect(Unit) {
        while (isActive) {
            reading = deviceReading(context)
            running = ChargeService.running
            proActive = ProPurchase(context).active()
            delay(5_000)
        }
    }

    // Receives the user's answer to the notification prompt: a grant goes straight on to
    // startRecording, and a refusal only shows a toast, so readings stay viewable.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) {
            startRecording(context, bookState, labelState, runningState)
        } else {
            deskToast(context, "Уведомление нужно для видимой записи. Просмотр показаний доступен без него.")
        }
    }

    // Restore is staged, not applied: a readable, valid book is put into importedBook for the
    // confirm dialog. A cancelled picker gives a null uri and does nothing, and a null stream or
    // any parse error shows the same failure toast.
    val openBook = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            val imported = runCatching {
                context.contentResolver.openInputStream(uri)?.use { ChargingBook.parse(it.chargeReadLimited()) }
                    ?: error("Файл недоступен")
            }
            imported.onSuccess { book ->
                if (ChargeService.running) {
                    deskToast(context, "Остановите запись перед восстановлением.")
                } else {
                    // Each imported session gets a reason if it had none and origin imported. As a
                    // result, a restored book never shows a recording in progress, every session
                    // can be deleted, and the detail view calls it a restored copy.
                    importedBook = ChargingBook(
                        book.sessions.map {
                            it.copy(
                                reason = it.reason
                                    ?: "Восстановлено из копии; время до последнего замера",
                                origin = "imported",
                            )
                        },
                    )
                }
            }
            imported.onFailure { deskToast(context, "Файл не подходит или повреждён. Текущая история сохранена.") }
        }
    }

    DeskLayout("Сессии зарядки", "Показания устройства и история замеров") {
        errorText.value.takeIf { it.isNotEmpty() }?.let { DeskNotice(it) }
        Row(
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            listOf("Сейчас", "История", "Копии").forEachIndexed { index, title ->
                TextButton(onClick = {
                    tab = index
                    selectedId = null
                }) { Text(title) }
            }
        }
        // weight(1f) gives the scroll area the height left below the tab row, so only this part
        // scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 12.dp),
        ) {
            when (tab) {
                0 -> {
                    // Copied to a local val because a delegated var cannot be smart-cast after the
                    // null check.
                    val now = reading
                    if (now == null) {
                        DeskNotice("Android не предоставил показания аккумулятора.")
                    } else {
                        Text(now.level?.let { "$it %" } ?: "Заряд не сообщён", fontSize = 36.sp)
                        // Raw values are scaled before formatting: temperature 315 becomes 31.5,
                        // voltage 4200 becomes 4.2 and current 1_250_000 becomes 1250.0; a null
                        // value prints the no-data text.
                        DeskNotice(
                            sourceName(now.plugged) +
                                "\nТемпература: " + readingValue(now.temperature?.let { it / 10.0 }, "°C") +
                                "\nНапряжение: " + readingValue(now.voltage?.let { it / 1_000.0 }, "В") +
                                "\nТок системы: " + readingValue(now.current?.let { it / 1_000.0 }, "мА"),
                        )
                    }
                    // Input is capped at 100 characters as it is typed; startRecording also trims
                    // it and substitutes a default name when it is blank.
                    DeskField("Название зарядки, необязательно", label, { label = it.take(100) })
                    if (running) {
                        DeskNotice("Запись активна. Остановить её можно здесь или в уведомлении.")
                        DeskAction("Остановить запись") {
                            // The stop is sent as an intent and running is not cleared here; the
                            // five-second poll picks up the change. Any exception from
                            // startService is swallowed.
                            runCatching {
                                context.startService(
                                    Intent(context, ChargeService::class.java)
                                        .setAction(ChargeService.STOP),
                                )
                            }
                        }
                    } else {
                        DeskAction("Записать сессию", !ChargeStore.locked) {
                            // From Android 13 the notification permission is requested at run time
                            // first; on older versions recording starts directly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                                PackageManager.PERMISSION_GRANTED
                            ) {
                                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                startRecording(context, bookState, labelState, runningState)
                            }
                        }
                    }
                    DeskNotice(
                        "Запись запускается вами и сохраняет показания на устройстве примерно раз в минуту. Она завершается при отключении зарядки, остановке или лимите 720 замеров. Android может прерывать запись или делать паузы; время каждого сохранённого замера указано в истории.",
                    )
                    DeskNotice("Показания зависят от устройства: ток, температура или напряжение могут отсутствовать. Ёмкость и износ аккумулятора здесь не рассчитываются.")
                }

                1 -> {
                    // asReversed lists the book back to front, so with five stored sessions and
                    // the restriction on, the cards show the fifth, fourth and third.
                    val sessions = bookState.value.sessions.asReversed()
                    // Without PRO and an unlocked history only the newest three sessions are listed.
                    val restricted = !historyUnlocked || !proActive
                    val visible = if (restricted) sessions.take(3) else sessions
                    // The selection is looked up only among visible sessions, so a selected
                    // session that the restriction hides falls back to the list.
                    val current = visible.firstOrNull { it.id == selectedId }
                    if (current == null) {
                        Text("${bookState.value.sessions.size} сессий в книге", fontSize = 20.sp)
                        DeskNotice(
                            if (historyUnlocked && proActive) "Показана вся сохранённая история"
                            else "Бесплатно показаны последние три сессии",
                        )
                        DeskAction("Вся история · PRO") {
                            ProUi.guard(context as ComponentActivity, "История сессий") { historyUnlocked = true }
                        }
                        // Exports every session in the book, not only the visible ones; the button
                        // is disabled for an empty book.
                        DeskAction("CSV всей книги · PRO", bookState.value.sessions.isNotEmpty()) {
                            exporter(DeskOutput("charging-history.csv", "text/csv", bookState.value.sessions.chargingCsv()), true)
                        }
                        if (visible.isEmpty()) DeskNotice("Подключите зарядное устройство и начните сессию во вкладке «Сейчас».")
                        visible.forEach { session ->
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 5.dp)
                                    .clickable { selectedId = session.id },
                            ) {
                                Column(Modifier.padding(12.dp)) {
                                    Text(session.label, fontSize = 19.sp)
                                    // first() expects each session to hold at least one point; an
                                    // empty list throws NoSuchElementException.
                                    Text(session.points.first().time.chargeTime())
                                    Text("${session.points.size} замеров · ${session.reason ?: "Запись активна"}")
                                }
                            }
                        }
                    } else {
                        TextButton(onClick = { selectedId = null }) { Text("Назад") }
                        Text(current.label, fontSize = 23.sp)
                        Text(current.points.first().time.chargeTime())
                        Text(current.reason ?: "Запись активна")
                        Text(if (current.origin == "device") "Источник: Android на этом устройстве" else "Источник: восстановленная JSON-копия")
                        // Temperatures are in tenths of a degree, so 287 reads 28.7; currents are
                        // taken only from points with a charger attached, meaning plugged is above
                        // zero.
                        val temperatures = current.points.mapNotNull { it.temperature?.let { value -> value / 10.0 } }
                        val currents = current.points.filter { it.plugged > 0 }.mapNotNull { it.current?.let { value -> value / 1_000.0 } }
                        DeskNotice(
                            "Замеров: ${current.points.size}" +
                                "\nВремя между первым и последним: ${current.durationMs / 60_000} мин" +
                                "\nТемпература мин/макс: " + readingValue(temperatures.minOrNull(), "°C") +
                                " / " + readingValue(temperatures.maxOrNull(), "°C") +
                                "\nСредний ток сохранённых замеров: " + readingValue(currents.average().takeIf { currents.isNotEmpty() }, "мА"),
                        )
                        ChargeGraph(current)
                        Text(
                            "Уровень заряда в сохранённых замерах. Среднее вычислено по доступным показаниям, без восстановления пропусков.",
                            fontSize = 14.sp,
                        )
                        DeskAction("CSV этой сессии · PRO") {
                            exporter(DeskOutput("charging-session.csv", "text/csv", listOf(current).chargingCsv()), true)
                        }
                        // Only sessions with a reason can be deleted, which keeps the recording in
                        // progress out of reach.
                        current.reason?.let {
                            TextButton(onClick = { sessionToDelete = current }) { Text("Удалить сессию") }
                        }
                    }
                }

                else -> {
                    DeskAction("Полная копия JSON") {
                        // Serialises the whole book with ChargingBook.bytes, the same format
                        // openBook reads back.
                        exporter(DeskOutput("battery-sessions.book.json", "application/json", bookState.value.bytes()), false)
                    }
                    DeskAction("Восстановить JSON", !running) {
                        // Several MIME types are offered so that files saved under a generic type
                        // can still be picked; ChargingBook.parse decides whether the content is
                        // valid.
                        openBook.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
                    }
                    // Enabled only when nothing is recording, the store is unlocked and the book
                    // holds at least one session.
                    TextButton(
                        enabled = !running && !ChargeStore.locked && bookState.value.sessions.isNotEmpty(),
                        onClick = { showClearHistory = true },
                    ) { Text("Удалить всю историю") }
                    DeskNotice(
                        "Книга содержит до 50 сессий, по 720 замеров, до 8 МБ. Лимиты одинаковы для бесплатной версии и PRO. Последние три сессии и полная JSON-копия бесплатны; PRO открывает просмотр всей книги и CSV.",
                    )
                    DeskNotice("JSON и CSV не зашифрованы. Содержат показания и названия ваших сессий; выбирайте личное место сохранения. Приложение не отправляет историю замеров разработчику.")
                    DeskAction("Конфиденциальность и условия") {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/apps-pay/battery-sessions-privacy")))
                    }
                    Text("Поддержка: support@mail.example\nAndroidX: Apache License 2.0", Modifier.padding(vertical = 14.dp))
                }
            }
        }
    }

    // Confirming checks again that nothing is recording before replacing the book; if a recording
    // started in the meantime or save returns false, the dialog stays open.
    importedBook?.let { book ->
        AlertDialog(
            onDismissRequest = { importedBook = null },
            title = { Text("Восстановить книгу?") },
            text = { Text("В копии ${book.sessions.size} сессий. Текущая книга будет заменена. Перед этим сохраните её JSON-копию.") },
            confirmButton = {
                TextButton(onClick = {
                    if (!ChargeService.running && ChargeStore.save(context, book, true)) {
                        importedBook = null
                        selectedId = null
                    }
                }) { Text("Заменить") }
            },
            dismissButton = { TextButton(onClick = { importedBook = null }) { Text("Отмена") } },
        )
    }
    sessionToDelete?.let { session ->
        AlertDialog(
            onDismissRequest = { sessionToDelete = null },
            title = { Text("Удалить сессию?") },
            text = { Text(session.label) },
            confirmButton = {
                TextButton(onClick = {
                    if (!ChargeService.running) {
                        // Every session with that id is dropped and the new book is written before
                        // the selection and dialog are cleared; a failed save leaves both in
                        // place.
                        val remaining = bookState.value.sessions.filterNot { it.id == session.id }
                        if (ChargeStore.save(context, ChargingBook(remaining))) {
                            selectedId = null
                            sessionToDelete = null
                        }
                    }
                }) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = { sessionToDelete = null }) { Text("Отмена") } },
        )
    }
    // Clearing writes an empty ChargingBook; on a failed save the dialog stays open.
    if (showClearHistory) {
        AlertDialog(
            onDismissRequest = { showClearHistory = false },
            title = { Text("Удалить историю?") },
            text = { Text("Все сохранённые сессии будут удалены с устройства.") },
            confirmButton = {
                TextButton(onClick = {
                    if (!ChargeService.running && ChargeStore.save(context, ChargingBook())) {
                        showClearHistory = false
                        selectedId = null
                    }
                }) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = { showClearHistory = false }) { Text("Отмена") } },
        )
    }
}

/**
 * Checks, in order, that the store is unlocked and nothing is recording, that the book has room,
 * and that a charger is attached, then starts the foreground service with the session name. Each
 * refusal shows a toast, except the first check, which returns silently.
 */
private fun startRecording(
    context: Context,
    bookState: State<ChargingBook>,
    label: MutableState<String>,
    running: MutableState<Boolean>,
) {
    if (ChargeStore.locked || ChargeService.running) return
    // Fifty matches the session limit in ChargingBook.parse, so a full book can still be restored
    // from its own JSON copy.
    if (bookState.value.sessions.size >= 50) {
        deskToast(context, "История содержит 50 сессий. Сохраните JSON-копию перед новой книгой.")
        return
    }
    val now = deviceReading(context)
    // A missing reading or a plugged value of 0 counts as no charger.
    if (now?.plugged?.let { it > 0 } != true) {
        deskToast(context, "Подключите зарядное устройство, затем начните запись.")
        return
    }
    // startForegroundService can throw, for example when Android refuses a start from the
    // background; only a success sets running at once instead of waiting for the poll.
    runCatching {
        // The label is trimmed, replaced by Зарядка when blank and cut to 100 characters before it
        // goes into the intent.
        val name = label.value.trim().ifBlank { "Зарядка" }.take(100)
        context.startForegroundService(Intent(context, ChargeService::class.java).putExtra("label", name))
    }.onSuccess { running.value = true }
        .onFailure { deskToast(context, "Android не разрешил начать запись. Повторите действие из открытого приложения.") }
}

/**
 * Plots battery level against elapsed time, with both axes scaled to the canvas. For points at
 * elapsed 0, 60_000 and 120_000 ms, the middle one sits at half the width, and a level of 80 sits
 * 20% of the height down from the top.
 */
@Composable
private fun ChargeGraph(session: ChargeSession) {
    val first = session.points.first().elapsed
    // Clamped to at least 1 so a single point or equal timestamps do not divide by zero; such
    // points land at x 0.
    val span = (session.points.last().elapsed - first).coerceAtLeast(1L)
    Canvas(Modifier.fillMaxWidth().height(170.dp).padding(vertical = 12.dp)) {
        val color = Color(0xFF1D6FBE)
        drawLine(Color.LightGray, Offset(0f, size.height), Offset(size.width, size.height), 1f)
        drawLine(Color.LightGray, Offset(0f, 0f), Offset(0f, size.height), 1f)
        var last: Offset? = null
        session.points.forEach { point ->
            val level = point.level
            if (level == null) {
                // A point without a level breaks the line.
                last = null
            } else {
                val current = Offset(
                    ((point.elapsed - first).toDouble() / span * size.width).toFloat(),
                    (1f - level / 100f) * size.height,
                )
                // A segment is drawn only from the previous point that had a level, so gaps stay
                // open; every point with a level still gets a dot.
                last?.let { start -> drawLine(color, start, current, 3f) }
                drawCircle(color, 3f, current)
                last = current
            }
        }
    }
}

/**
 * Formats to one decimal with the default locale, so a Russian locale prints 31,5 °C; a null value
 * gives the no-data text.
 */
private fun readingValue(value: Double?, unit: String) = value?.let {
    String.format(Locale.getDefault(), "%.1f %s", it, unit)
} ?: "Нет данных"

/**
 * Maps the BatteryManager plug constant to a label; 0 means unplugged and any other value that is
 * not matched is shown as its raw number.
 */
private fun sourceName(plugged: Int) = when (plugged) {
    0 -> "Не подключено"
    BatteryManager.BATTERY_PLUGGED_AC -> "Сеть"
    BatteryManager.BATTERY_PLUGGED_USB -> "USB"
    BatteryManager.BATTERY_PLUGGED_WIRELESS -> "Беспроводная зарядка"
    BatteryManager.BATTERY_PLUGGED_DOCK -> "Док-станция"
    else -> "Подключение: $plugged"
}
