/*
 * Persists up to ten connection history entries as a JSON array string in the private "basho"
 * shared preferences. record puts the new entry first, drops older entries with the same host,
 * port and username, trims the list and writes it back through save. Only the savePassword flag is
 * stored here, never a password.
 */
package dev.ixnolin.basho

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object ConnectionHistoryStore {
    private const val PREFS = "basho"
    private const val KEY = "connectionHistory"
    private const val MAX = 10

    fun load(context: Context): List<ConnectionHistoryEntry> {
        val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyList()
        // Corrupt JSON yields an empty list instead of an error; missing fields fall back to blank
        // strings, port 22 and false.
        return try {
            val arr = JSONArray(json)
            List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                ConnectionHistoryEntry(
                    o.optString("host", ""),
                    o.optInt("port", 22),
                    o.optString("username", ""),
                    o.optBoolean("savePassword", false)
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    fun record(context: Context, host: String, port: Int, username: String, savePassword: Boolean): List<ConnectionHistoryEntry> {
        val entry = ConnectionHistoryEntry(host, port, username, savePassword)
        // Reconnecting to a known target moves it to the front; with ten stored entries and a new
        // target, take drops the oldest one.
        val updated = (listOf(entry) + load(context).filterNot {
            it.host == host && it.port == port && it.username == username
        }).take(MAX)
        save(context, updated)
        return updated
    }

    private fun save(context: Context, entries: List<ConnectionHistoryEntry>) {
        val arr = JSONArray()
        entries.forEach { e ->
            arr.put(JSONObject().apply {
                put("host", e.host); put("port", e.port)
                put("username", e.username); put("savePassword", e.savePassword)
            })
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }
}
