/*
 * Holds an ordered list of charge sessions and converts it to and from a UTF-8 JSON envelope
 * marked schema 1 and kind battery-sessions. parse throws rather than return a partial book.
 */
package store.tastyplay.batterysessions

import org.json.JSONArray
import org.json.JSONObject

data class ChargingBook(val sessions: List<ChargeSession> = emptyList()) {
    fun bytes(): ByteArray = JSONObject().put("schema", 1).put("kind", "battery-sessions")
        .put("sessions", JSONArray(sessions.map { it.json() }))
        .toString().toByteArray(Charsets.UTF_8)
    companion object {
        fun parse(bytes: ByteArray): ChargingBook {
            require(bytes.size <= 8_000_000)
            val root = JSONObject(String(bytes, Charsets.UTF_8))
            require(root.getInt("schema") == 1 && root.getString("kind") == "battery-sessions")
            val array = root.getJSONArray("sessions")
            require(array.length() <= 50)
            val parsed = (0 until array.length()).map { ChargeSession.parse(array.getJSONObject(it)) }
            require(parsed.map(ChargeSession::id).distinct().size == parsed.size)
            // At most one session may lack a reason, which is the state the history screen shows
            // as a recording in progress.
            require(parsed.count { it.reason == null } <= 1)
            return ChargingBook(parsed)
        }
    }
}
