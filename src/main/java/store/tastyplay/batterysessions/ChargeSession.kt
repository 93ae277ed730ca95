/*
 * Holds one charging record as an ordered list of readings and converts it to and from JSON; parse
 * throws from require when the point count, ordering, text lengths or origin fall outside fixed
 * bounds.
 */
package store.tastyplay.batterysessions

import org.json.JSONArray
import org.json.JSONObject

data class ChargeSession(val id:String,val label:String,val points:List<Reading>,
    val reason:String?=null,val origin:String="device"){
    /**
     * Span between the first and last reading, clamped at zero; a single point gives 0, e.g. 5000
     * then 3000 would give -2000, clamped to 0.
     */
    val durationMs get()=((points.lastOrNull()?.elapsed?:0L)-(points.firstOrNull()?.elapsed?:0L)).coerceAtLeast(0L)
    fun json()=JSONObject().put("id",id).put("label",label).put("reason",reason?:JSONObject.NULL).put("origin",origin)
        .put("points",JSONArray(points.map{it.json()}))

    companion object{
        fun parse(j:JSONObject):ChargeSession{
            val a=j.getJSONArray("points"); require(a.length() in 1..720)
            val points=(0 until a.length()).map{Reading.parse(a.getJSONObject(it))}
            require(points.zipWithNext().all{it.first.elapsed<=it.second.elapsed})
            return ChargeSession(j.getString("id"),j.getString("label"),points,
                if(j.isNull("reason"))null else j.getString("reason"),j.optString("origin","imported"))
                .also{require(it.id.length in 1..80&&it.label.length in 1..100&&(it.reason?.length?:0)<=150&&it.origin in listOf("device","imported"))}
        }
    }
}
