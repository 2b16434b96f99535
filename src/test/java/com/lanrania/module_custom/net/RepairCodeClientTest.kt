/*
 * Tests how RepairCodeClient merges response sections, builds query strings and turns failures
 * into IllegalStateException messages. It also tests RepairCodeRepository.searchBrands.
 * withService points repair.code.base_url at a short-lived local HttpServer, which gives one fixed
 * status and body to every request and records each path and query. It puts the previous URL back
 * afterwards. searchBrands and the unknown-detail case use the StubServer configured by StubEnv.
 * failure reduces each error case to the exception's message, so every check is a string
 * comparison.
 */
package com.lanrania.module_custom.net

import com.lanrania.module_custom.StubEnv
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepairCodeClientTest : StubEnv() {

    @Test
    fun sectionsAreMergedKeepingTheFirstEntryForEachId() = runBlocking {
        // Sections are read in the order first, second, list. Id 1 occurs three times and keeps
        // "格力-热门" from first. Id 2 keeps "美的" from second rather than the later list entry. The
        // result is ids 1, 2 and 3.
        val brands = withService(200, """{"code":1,"data":{
            "first":[{"id":1,"name":"格力-热门","is_top":1}],
            "second":[{"id":2,"name":"美的"},{"id":1,"name":"格力-第二"}],
            "list":[{"id":1,"name":"格力"},{"id":3,"name":"海尔"},{"id":2,"name":"美的-全部"}]}}""") {
            RepairCodeClient.loadBrands()
        }
        assertEquals(listOf(1 to "格力-热门", 2 to "美的", 3 to "海尔"), brands.map { it.id to it.name })
        // "top" comes before "list", so id 7 keeps the top entry's detail_name. Id 5 has no
        // detail_name and gets an empty string.
        val codes = withService(200, """{"code":1,"data":{
            "top":[{"id":7,"code":"E7","detail_name":"置顶"}],
            "list":[{"id":5,"code":"E5"},{"id":7,"code":"E7","detail_name":"列表"}]}}""") {
            RepairCodeClient.loadCodes()
        }
        assertEquals(listOf(7 to "置顶", 5 to ""), codes.map { it.id to it.detailName })
    }

    @Test
    fun codeQuerySendsOnlyTheFiltersGiven() = runBlocking {
        val seen = mutableListOf<String>()
        withService(200, """{"code":1,"data":{}}""", seen) {
            // The keyword is trimmed and then form-encoded, with the inner space sent as "+".
            RepairCodeClient.loadCodes(brandId = 3, keyword = " 高压 E1 ")
            // A brand id of 0 and an all-blank keyword are left out, so category_id is the only
            // filter sent.
            RepairCodeClient.loadCodes(brandId = 0, categoryId = 101, keyword = "  ")
            // Negative ids are left out too. The recorded entry is a bare "?" because withService
            // always appends "?" before the query.
            RepairCodeClient.loadCodes(brandId = -1, categoryId = -1)
        }
        assertEquals(
            listOf(
                "/api/code/category?brand_id=3&keyword=%E9%AB%98%E5%8E%8B+E1",
                "/api/code/category?category_id=101",
                "/api/code/category?",
            ),
            seen,
        )
    }

    @Test
    fun failedStatusAndNonOneCodeThrowWithTheirMessage() = runBlocking {
        // A non-200 status produces a fixed message ending in the status number. A code of 0 uses
        // the response's info text. A code of 2 without info gets the generic message.
        assertEquals("故障码数据源请求失败：500", withService(500, "{}") { failure { RepairCodeClient.loadBrands() } })
        assertEquals("品牌已停用", withService(200, """{"code":0,"info":"品牌已停用"}""") {
            failure { RepairCodeClient.loadBrandCategories(1) }
        })
        assertEquals("故障码数据源返回异常", withService(200, """{"code":2}""") { failure { RepairCodeClient.loadDetail(1) } })
        // The stand-in's own answer for an id it doesn't know.
        assertEquals("故障码不存在或已下架：4242", failure { RepairCodeClient.loadDetail(4242) })
    }

    @Test
    fun searchBrandsMatchesNameOrPinyinIgnoringCaseAndBlankGivesAll() = runBlocking {
        // "海" matches two brand names. "  HAI " matches the same two after trimming and ignoring
        // case, through pinyin. A single "t" matches one name by pinyin and one by its Latin
        // letters. "qq" matches nothing, and a blank query returns all 14 brands.
        assertEquals(listOf("海尔", "海信"), RepairCodeRepository.searchBrands("海").map { it.name })
        assertEquals(listOf("海尔", "海信"), RepairCodeRepository.searchBrands("  HAI ").map { it.name })
        assertEquals(listOf("小天鹅", "TCL"), RepairCodeRepository.searchBrands("t").map { it.name })
        assertEquals(emptyList<String>(), RepairCodeRepository.searchBrands("qq").map { it.name })
        assertEquals(14, RepairCodeRepository.searchBrands(" ").size)
    }

    /**
     * When nothing is thrown, or something other than IllegalStateException is thrown, the result
     * is a "not thrown as expected" string, so the comparison fails and shows what happened.
     */
    private suspend fun failure(block: suspend () -> Unit): String? =
        runCatching { block() }.exceptionOrNull().let { if (it is IllegalStateException) it.message else "not thrown as expected: $it" }

    /**
     * Points the code service at a local server that answers every request with body, recording
     * each request's path and query in seen, then restores the setting.
     */
    private suspend fun <T> withService(
        status: Int,
        body: String,
        seen: MutableList<String> = mutableListOf(),
        block: suspend () -> T,
    ): T {
        // The handler runs on the server's thread. The synchronized wrapper writes through to the
        // caller's list while guarding each add.
        val requests = Collections.synchronizedList(seen)
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { ex ->
            requests.add(ex.requestURI.rawPath + "?" + (ex.requestURI.rawQuery ?: ""))
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
        // The previous URL is saved so finally can restore it after block returns or throws.
        val stand = System.getProperty("repair.code.base_url")
        System.setProperty("repair.code.base_url", "http://127.0.0.1:${http.address.port}/")
        try {
            return block()
        } finally {
            System.setProperty("repair.code.base_url", stand)
            // stop(0) closes the server at once, without waiting for exchanges still in progress.
            http.stop(0)
        }
    }
}
