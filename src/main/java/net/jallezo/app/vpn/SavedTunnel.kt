/*
 * Holds a saved tunnel's config, node id, label, excluded apps and post-quantum flag, and
 * round-trips it through a JSON string: toJson writes all five fields, and fromJson reads them
 * back with defaults for the optional ones.
 */
package net.jallezo.app.vpn

import org.json.JSONArray
import org.json.JSONObject

data class SavedTunnel(
    val config: String,
    val nodeId: String,
    val label: String,
    val excludedApps: List<String>,
    val postQuantum: Boolean = false,
) {
    fun toJson(): String = JSONObject()
        .put("config", config)
        .put("nodeId", nodeId)
        .put("label", label)
        .put("excludedApps", JSONArray(excludedApps))
        .put("postQuantum", postQuantum)
        .toString()

    companion object {
        // Throws JSONException on malformed JSON or on a missing config or nodeId.
        fun fromJson(json: String): SavedTunnel {
            val obj = JSONObject(json)
            // A missing excludedApps array yields an empty list.
            val apps = obj.optJSONArray("excludedApps") ?: JSONArray()
            return SavedTunnel(
                config = obj.getString("config"),
                nodeId = obj.getString("nodeId"),
                label = obj.optString("label", ""),
                excludedApps = (0 until apps.length()).map { apps.getString(it) },
                // Default off: entries without a "postQuantum" field
                // reconnect without it.
                postQuantum = obj.optBoolean("postQuantum", false),
            )
        }
    }
}
