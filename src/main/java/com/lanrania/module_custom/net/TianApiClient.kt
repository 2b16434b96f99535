/*
 * Fetches fault-code lookups and car news over HTTP. Each public call switches to Dispatchers.IO,
 * builds a query path and hands it to requestResult, which appends the key, runs the request on
 * one shared OkHttp client and unwraps the reply's result object. queryObd treats an empty answer
 * as an error, while loadAutoNews turns it into an empty list. The base URL and key are read from
 * system properties on every request.
 */
package com.lanrania.module_custom.net

import com.lanrania.module_custom.entity.AutoNewsItem
import com.lanrania.module_custom.entity.AutoObdResult
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * TianAPI (天行数据): OBD fault codes and car news. Answers are {"code":200,"msg":..,"result":{..}}.
 */
object TianApiClient {

    private const val SUCCESS_CODE = 200

    /** TianAPI's "数据返回为空": the query matched nothing. */
    private const val EMPTY_CODE = 250

    /**
     * A getter, not a stored value, so a changed property applies to the next request.
     */
    private val BASE_URL get() = System.getProperty("tianapi.base_url", "https://apis.tianapi.com/")

    private val API_KEY get() = System.getProperty("tianapi.key", "")

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Reads the property anew, so it reflects the key the next request would send; a blank key
     * counts as missing.
     */
    fun hasApiKey(): Boolean = API_KEY.isNotBlank()

    suspend fun queryObd(code: String): AutoObdResult = withContext(Dispatchers.IO) {
        // The !! holds because emptyAsNull = false makes code 250 throw instead of returning null.
        val result = requestResult("obd/index?code=${encode(code.trim())}", emptyAsNull = false)!!
        // Falls back to the trimmed query when the result carries no code of its own.
        AutoObdResult(
            code = result.optString("code", code.trim()),
            zhnote = result.optString("zhnote"),
            ennote = result.optString("ennote"),
            carModel = result.optString("carmodel"),
            category = result.optString("category"),
            description = result.optString("description")
        )
    }

    /**
     * A blank keyword loads the general feed; a keyword with no match gives an empty list.
     */
    suspend fun loadAutoNews(keyword: String, pageSize: Int): List<AutoNewsItem> = withContext(Dispatchers.IO) {
        val word = keyword.trim()
        // For keyword " brake " and pageSize 10 the path is "auto/index?num=10&word=brake"; a
        // blank keyword leaves out word.
        val path = "auto/index?num=$pageSize" + if (word.isNotEmpty()) "&word=${encode(word)}" else ""
        // Both an empty answer and a result without "list" give an empty array, and so an empty
        // list.
        val array = requestResult(path, emptyAsNull = true)?.optJSONArray("list") ?: JSONArray()
        buildList {
            for (index in 0 until array.length()) {
                // Entries that aren't JSON objects are skipped rather than failing the whole page.
                val item = array.optJSONObject(index) ?: continue
                add(
                    AutoNewsItem(
                        id = item.optString("id"),
                        title = item.optString("title"),
                        description = item.optString("description"),
                        source = item.optString("source"),
                        ctime = item.optString("ctime"),
                        url = item.optString("url"),
                        picUrl = item.optString("picUrl")
                    )
                )
            }
        }
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Blocks on execute(), so callers run it on Dispatchers.IO. Returns the "result" object, or null
     * when nothing matched and emptyAsNull is set; throws on any other failure with the service's "msg".
     */
    private fun requestResult(path: String, emptyAsNull: Boolean): JSONObject? {
        val request = Request.Builder()
            .url(BASE_URL + path + "&key=" + encode(API_KEY))
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            // A non-2xx status throws before the body is parsed as JSON.
            if (!response.isSuccessful) {
                throw IllegalStateException("天行数据请求失败：${response.code}")
            }
            val json = JSONObject(bodyText)
            when (json.optInt("code")) {
                // A success without a result object yields an empty one, so the optString reads
                // give "".
                SUCCESS_CODE -> return json.optJSONObject("result") ?: JSONObject()
                // With emptyAsNull false, code 250 falls through to the throw below.
                EMPTY_CODE -> if (emptyAsNull) return null
            }
            throw IllegalStateException(json.optString("msg", "天行数据返回异常"))
        }
    }
}
