/*
 * Caches repair-source lists fetched through RepairSourceClient in an in-process map, and keeps a
 * recently used list as a JSON array in private SharedPreferences. The three loaders build a key
 * from the request kind and argument, then pass through cache, which returns the stored list or
 * runs the loader. saveRecent reads the current list through loadRecent, then rewrites the whole
 * array.
 */
package com.lanrania.module_custom.net

import android.content.Context
import com.lanrania.module_custom.entity.RepairSourceItem
import org.json.JSONArray
import org.json.JSONObject

object RepairSourceRepository {
    private const val PREF_NAME = "repair_source_repository"
    private const val KEY_RECENT = "recent_items"

    /**
     * Nothing here removes entries, so a list stays cached for the life of the process.
     */
    private val memoryCache = mutableMapOf<String, List<RepairSourceItem>>()

    suspend fun loadCategories(): List<RepairSourceItem> {
        return cache("categories") { RepairSourceClient.loadCategories() }
    }

    suspend fun search(keyword: String): List<RepairSourceItem> {
        // The key is trimmed but the client gets the raw keyword, so "pump " and "pump" share
        // whichever result was loaded first.
        return cache("search:${keyword.trim()}") { RepairSourceClient.search(keyword) }
    }

    suspend fun loadByQuery(query: String): List<RepairSourceItem> {
        return cache("query:${query}") { RepairSourceClient.loadByQuery(query) }
    }

    fun saveRecent(context: Context, item: RepairSourceItem) {
        // Newest item first, older duplicates removed, at most 10 kept
        val merged = (listOf(item) + loadRecent(context).filterNot {
            // Only an entry matching on both id and link counts as a duplicate.
            it.id == item.id && it.link == item.link
        }).take(10)
        val array = JSONArray()
        merged.forEach { array.put(it.toJson()) }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_RECENT, array.toString())
            .apply()
    }

    fun loadRecent(context: Context): List<RepairSourceItem> {
        val pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A missing key reads as "[]", giving an empty list.
        val array = JSONArray(pref.getString(KEY_RECENT, "[]") ?: "[]")
        return (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.toRepairSourceItem()
        }
    }

    private suspend fun cache(
        key: String,
        loader: suspend () -> List<RepairSourceItem>
    ): List<RepairSourceItem> {
        memoryCache[key]?.let { return it }
        // If the loader throws, nothing is stored and the next call retries.
        return loader().also { memoryCache[key] = it }
    }

    private fun RepairSourceItem.toJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("title", title)
            .put("cover", cover)
            .put("link", link)
            .put("query", query)
            .put("file_ext", fileExt)
            .put("is_directory", isDirectory)
            .put("is_vip", isVip)
    }

    /**
     * Missing fields fall back to the opt defaults: 0, "" or false.
     */
    private fun JSONObject.toRepairSourceItem(): RepairSourceItem {
        return RepairSourceItem(
            id = optInt("id"),
            title = optString("title"),
            cover = optString("cover"),
            link = optString("link"),
            query = optString("query"),
            fileExt = optString("file_ext"),
            isDirectory = optBoolean("is_directory"),
            isVip = optBoolean("is_vip")
        )
    }
}
