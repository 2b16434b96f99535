/*
 * Fetches repair-code data over HTTP and maps the JSON responses into brand, category, code and
 * detail entities. Each public suspend method switches to Dispatchers.IO, builds a relative path,
 * and passes it to requestData. requestData blocks on the shared lazily built OkHttp client,
 * checks the HTTP status and the envelope's code field, and returns the inner data object. The
 * toBrandItem and toCodeItem mappers turn fields that are absent into 0, empty strings or false.
 */
package com.lanrania.module_custom.net

import com.lanrania.module_custom.entity.RepairBrandItem
import com.lanrania.module_custom.entity.RepairCodeCategoryItem
import com.lanrania.module_custom.entity.RepairCodeDetail
import com.lanrania.module_custom.entity.RepairCodeItem
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object RepairCodeClient {

    /**
     * Being a getter, the system property is read on every request. The value must end with a
     * slash, since paths are appended without one.
     */
    private val BASE_URL get() = System.getProperty("repair.code.base_url", "https://repair-codes.example/")

    /**
     * Built on the first request and then shared by all later calls.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    suspend fun loadBrands(): List<RepairBrandItem> = withContext(Dispatchers.IO) {
        val data = requestData("api/code/brand")
        // Keep the first entry for each id across all sections, in order
        val dedupe = linkedMapOf<Int, RepairBrandItem>()
        // A brand with no id maps to 0, so every id-less brand across all three sections collapses
        // into whichever one comes first.
        listOf("first", "second", "list").forEach { key ->
            val array = data.optJSONArray(key) ?: return@forEach
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val brand = toBrandItem(item)
                dedupe.putIfAbsent(brand.id, brand)
            }
        }
        dedupe.values.toList()
    }

    suspend fun loadBrandCategories(brandId: Int): List<RepairCodeCategoryItem> = withContext(Dispatchers.IO) {
        val data = requestData("api/code/brandCategory?brand_id=$brandId")
        // A missing list yields an empty result rather than an error.
        val array = data.optJSONArray("list") ?: JSONArray()
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(
                    RepairCodeCategoryItem(
                        id = item.optInt("id"),
                        name = item.optString("name")
                    )
                )
            }
        }
    }

    suspend fun loadCodes(
        brandId: Int = 0,
        categoryId: Int = 0,
        keyword: String = ""
    ): List<RepairCodeItem> = withContext(Dispatchers.IO) {
        // Zero or negative ids and blank keywords are left out. For brandId=5 and keyword " E1 "
        // the path is "api/code/category?brand_id=5&keyword=E1". With no filters at all, the path
        // still ends in a lone "?".
        val query = buildList {
            if (brandId > 0) add("brand_id=$brandId")
            if (categoryId > 0) add("category_id=$categoryId")
            if (keyword.isNotBlank()) add("keyword=${URLEncoder.encode(keyword.trim(), "UTF-8")}")
        }
        val url = "api/code/category" + query.joinToString(separator = "&", prefix = "?")
        val data = requestData(url)
        // Keep the first entry for each id across all sections, in order
        val dedupe = linkedMapOf<Int, RepairCodeItem>()
        listOf("top", "list").forEach { key ->
            val array = data.optJSONArray(key) ?: return@forEach
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val code = toCodeItem(item)
                dedupe.putIfAbsent(code.id, code)
            }
        }
        dedupe.values.toList()
    }

    suspend fun loadDetail(id: Int): RepairCodeDetail = withContext(Dispatchers.IO) {
        val data = requestData("api/code/detail?id=$id")
        // A missing detail object still produces an item, with id 0 and empty fields. The brand
        // stays null unless detail carries a brand object.
        val detailJson = data.optJSONObject("detail") ?: JSONObject()
        val tipJson = data.optJSONArray("tips") ?: JSONArray()
        val detail = toCodeItem(detailJson)
        val brand = detailJson.optJSONObject("brand")?.let(::toBrandItem)
        val tips = buildList {
            for (index in 0 until tipJson.length()) {
                add(tipJson.optString(index))
            }
        }
        RepairCodeDetail(
            item = detail,
            brand = brand,
            tips = tips,
            hasSolution = data.optBoolean("has_solution"),
            hasReferences = data.optBoolean("has_references")
        )
    }

    /**
     * Blocking, so callers must already be off the main thread, as every caller here is through
     * withContext.
     */
    private fun requestData(path: String): JSONObject {
        val request = Request.Builder()
            .url(BASE_URL + path.removePrefix("/"))
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException("故障码数据源请求失败：${response.code}")
            }
            // An empty or non-JSON body makes this constructor throw a JSONException rather than
            // the IllegalStateException below.
            val json = JSONObject(bodyText)
            // The envelope counts as successful only when code is 1. Otherwise its info text
            // becomes the exception message, or a fixed fallback when info is absent.
            if (json.optInt("code") != 1) {
                throw IllegalStateException(json.optString("info", "故障码数据源返回异常"))
            }
            return json.optJSONObject("data") ?: JSONObject()
        }
    }

    private fun toBrandItem(json: JSONObject): RepairBrandItem {
        return RepairBrandItem(
            id = json.optInt("id"),
            name = json.optString("name"),
            image = json.optString("image"),
            firstLetter = json.optString("first_letter"),
            pinyin = json.optString("pinyin"),
            categoryCount = json.optInt("category_count"),
            isTop = json.optInt("is_top") == 1
        )
    }

    private fun toCodeItem(json: JSONObject): RepairCodeItem {
        return RepairCodeItem(
            id = json.optInt("id"),
            code = json.optString("code", json.optString("name")),
            device = json.optString("device"),
            detailName = json.optString("detail_name"),
            content = json.optString("content"),
            solution = json.optString("solution"),
            references = json.optString("references"),
            brandId = json.optInt("brand_id"),
            categoryId = json.optInt("cat_id"),
            isVip = json.optBoolean("is_vip")
        )
    }
}
