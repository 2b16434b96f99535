/*
 * Fetches repair-source document listings over HTTP and turns the JSON reply into RepairSourceItem
 * lists. Each public method builds a relative path (categories, keyword search or a
 * caller-supplied query) and passes it to requestItems. requestItems runs the blocking OkHttp call
 * on the IO dispatcher and rejects both a non-2xx status and a body whose "code" field is not 1.
 * parseItems then merges the "top" and "list" arrays into one deduplicated list.
 */
package com.lanrania.module_custom.net

import com.lanrania.module_custom.entity.RepairSourceItem
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object RepairSourceClient {
    /**
     * Because this is a getter, the system property is read on every request, so changing it at
     * runtime affects the next call.
     */
    private val BASE_URL get() = System.getProperty("repair.source.base_url", "https://repair-source.example/")

    /**
     * Built on first use and shared by every request afterwards.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    suspend fun loadCategories(): List<RepairSourceItem> {
        return requestItems("api/document_v2/category")
    }

    suspend fun search(keyword: String): List<RepairSourceItem> {
        // The keyword is trimmed and form-encoded, so spaces become "+".
        val encoded = URLEncoder.encode(keyword.trim(), "UTF-8")
        return requestItems("api/document_v2/index?keyword=$encoded")
    }

    suspend fun loadByQuery(query: String): List<RepairSourceItem> {
        // The query string is appended verbatim, so the caller must encode it.
        return requestItems("api/document_v2/index?$query")
    }

    private suspend fun requestItems(path: String): List<RepairSourceItem> = withContext(Dispatchers.IO) {
        // Only one leading slash is stripped, so "/api/x" joins a base URL ending in "/" without
        // doubling the slash.
        val request = Request.Builder()
            .url(BASE_URL + path.removePrefix("/"))
            .get()
            .build()
        // use closes the response even when a check below throws.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("数据源请求失败：${response.code}")
            }
            // A missing body becomes an empty string, and JSONObject then throws a JSONException.
            val text = response.body?.string().orEmpty()
            val json = JSONObject(text)
            // optInt gives 0 when "code" is absent, so a reply without a code is also treated as
            // an error.
            if (json.optInt("code") != 1) {
                throw IllegalStateException(json.optString("info", "数据源返回异常"))
            }
            // A missing "data" object yields an empty list rather than an error.
            parseItems(json.optJSONObject("data") ?: JSONObject())
        }
    }

    private fun parseItems(data: JSONObject): List<RepairSourceItem> {
        val result = mutableListOf<RepairSourceItem>()
        // Items from "top" are added before items from "list", which sets the output order.
        data.optJSONArray("top")?.let { array ->
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.toRepairSourceItem()?.let(result::add)
            }
        }
        data.optJSONArray("list")?.let { array ->
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.toRepairSourceItem()?.let(result::add)
            }
        }
        // distinctBy keeps the first occurrence, so an item in "list" with the same id, query and
        // link as one in "top" is dropped.
        return result.distinctBy { "${it.id}-${it.query}-${it.link}" }
    }

    /**
     * Absent fields fall back to optInt 0, optString "" and optBoolean false.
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
