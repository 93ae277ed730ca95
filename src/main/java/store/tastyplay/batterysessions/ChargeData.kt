/*
 * Reads the current battery state into a Reading, reads a stream up to a size cap, formats
 * timestamps and exports charge sessions as CSV. deviceReading combines the sticky battery
 * broadcast with the current reported by BatteryManager, and it maps sentinel or implausible
 * values to null. chargingCsv flattens each session's points into rows and passes them to deskCsv.
 */
package store.tastyplay.batterysessions

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

fun deviceReading(context: Context): Reading? = runCatching {
    // Registering a null receiver only fetches the last sticky battery broadcast. A null result
    // means there is none, and this return exits deviceReading itself.
    val intent = context.registerReceiver(
        null,
        IntentFilter(Intent.ACTION_BATTERY_CHANGED),
    ) ?: return null
    // A reading is rejected only when the presence extra exists and is false. Devices that omit
    // the extra still produce readings.
    if (intent.hasExtra(BatteryManager.EXTRA_PRESENT) &&
        !intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)
    ) return null

    val scale = intExtraOrNull(intent, BatteryManager.EXTRA_SCALE)
    // The level is turned into a percentage with Long math: level 150 on scale 200 gives 15000 /
    // 200 = 75. A missing or non-positive scale, or a level outside 0..scale, yields null.
    val level = intExtraOrNull(intent, BatteryManager.EXTRA_LEVEL)
        ?.takeIf { scale != null && scale > 0 && it in 0..scale }
        ?.let { (it * 100L / scale!!).toInt() }
    val manager = context.getSystemService(BatteryManager::class.java)

    // Implausible raw values are treated as missing.
    Reading(
        time = System.currentTimeMillis(),
        elapsed = SystemClock.elapsedRealtime(),
        level = level,
        temperature = intExtraOrNull(intent, BatteryManager.EXTRA_TEMPERATURE)
            ?.takeIf { it in -500..1500 },
        voltage = intExtraOrNull(intent, BatteryManager.EXTRA_VOLTAGE)
            ?.takeIf { it in 1..20_000 },
        current = manager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
            ?.takeIf { it != Int.MIN_VALUE },
        plugged = intExtraOrNull(intent, BatteryManager.EXTRA_PLUGGED) ?: 0,
    )
}.getOrNull()

/**
 * Int.MIN_VALUE serves as the missing marker, so an extra that really holds that value also reads
 * as null.
 */
private fun intExtraOrNull(intent: Intent, key: String): Int? =
    if (!intent.hasExtra(key)) null
    else intent.getIntExtra(key, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }

fun InputStream.chargeReadLimited(): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // This throws IllegalArgumentException once the total would pass 8,000,000 bytes, and
        // everything read so far is dropped. The stream is not closed here.
        require(output.size() + read <= 8_000_000)
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

/**
 * Formats epoch milliseconds as day.month.year hours:minutes in the device's current time zone.
 */
fun Long.chargeTime(): String =
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(this))

fun List<ChargeSession>.chargingCsv(): ByteArray {
    val rows = mutableListOf<List<String>>()
    rows += listOf(
        "Сессия ID",
        "Название",
        "Источник",
        "Завершение",
        "Время UTC",
        "Прошло мс",
        "Заряд %",
        "Температура C",
        "Напряжение В",
        "Ток мА",
        "Подключение Android",
    )
    // Each point becomes one row, so a session without points adds nothing beyond the header.
    for (session in this) {
        for (point in session.points) {
            // Elapsed time counts from the session's first point, so that point shows 0 and one a
            // minute later shows 60000. Temperature in tenths becomes degrees (315 gives 31.5),
            // voltage 4200 gives 4.2, and current is divided by 1000. Missing values become empty
            // cells.
            rows += listOf(
                session.id,
                session.label,
                session.origin,
                session.reason ?: "Запись активна",
                Instant.ofEpochMilli(point.time).toString(),
                (point.elapsed - session.points.first().elapsed).toString(),
                point.level?.toString().orEmpty(),
                point.temperature?.let { "${it / 10.0}" }.orEmpty(),
                point.voltage?.let { "${it / 1000.0}" }.orEmpty(),
                point.current?.let { "${it / 1000.0}" }.orEmpty(),
                point.plugged.toString(),
            )
        }
    }
    return deskCsv(rows)
}
