package store.tastyplay.batterysessions

import org.json.JSONException
import org.json.JSONObject

// One polled battery sample. A field is null when unavailable.
data class Reading(
    val time: Long,  // ms since epoch (wall clock)
    val elapsed: Long,  // ms since device boot
    val level: Int?,  // percent 0..100
    val temperature: Int?,  // deci-degC
    val voltage: Int?,  // mV
    val current: Int?,  // uA, instantaneous
    val plugged: Int,  // BatteryManager.BATTERY_PLUGGED_* mask (0 = unplugged)
) {
    /**
     * Nulls are written as JSONObject.NULL so the key stays present and parse reads it back as
     * null.
     */
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("time", time)
        .put("elapsed", elapsed)
        .put("level", level ?: JSONObject.NULL)
        .put("temperature", temperature ?: JSONObject.NULL)
        .put("voltage", voltage ?: JSONObject.NULL)
        .put("current", current ?: JSONObject.NULL)
        .put("plugged", plugged)

    companion object {
        // Range failures throw IllegalArgumentException from require, not JSONException, so
        // callers must catch both.
        @Throws(JSONException::class)
        fun parse(j: JSONObject): Reading {
            // A missing key and a JSON null both give null here; only time, elapsed and plugged
            // are mandatory.
            fun opt(key: String): Int? = if (j.isNull(key)) null else j.getInt(key)
            val r = Reading(
                time = j.getLong("time"),
                elapsed = j.getLong("elapsed"),
                level = opt("level"),
                temperature = opt("temperature"),
                voltage = opt("voltage"),
                current = opt("current"),
                plugged = j.getInt("plugged"),
            )
            // Rejects values outside plausible ranges: elapsed up to ~100 years,
            // temperature -50..150 degC, voltage up to 20 V, a 4-bit plugged mask.
            require(r.time > 0 && r.elapsed in 0..3_153_600_000_000L)
            r.level?.let { require(it in 0..100) }
            r.temperature?.let { require(it in -500..1_500) }
            r.voltage?.let { require(it in 1..20_000) }
            // Int.MIN_VALUE is refused, so an unavailable current must be stored as null.
            r.current?.let { require(it != Int.MIN_VALUE) }
            require(r.plugged in 0..0xF)
            return r
        }
    }
}
