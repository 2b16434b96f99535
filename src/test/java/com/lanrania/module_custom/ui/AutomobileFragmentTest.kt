/*
 * Drives the car tab of MainActivity through its knowledge, OBD and news pages. Results are read
 * from the tvAutoStatus line and from the visible texts under layoutAutoContent. Searches and taps
 * start loads from the StubServer, so every step waits through waitFor until the status line shows
 * the expected text. The news test follows cards into ArticleDetailsActivity and downloads the
 * page its WebView was asked to load. One test blanks tianapi.key to reach the unavailable state
 * and restores it afterwards.
 */
package com.lanrania.module_custom.ui

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.lanrania.module_custom.R
import com.lanrania.module_custom.StubEnv
import com.lanrania.module_custom.ui.activity.ArticleDetailsActivity
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AutomobileFragmentTest : StubEnv() {

    private lateinit var main: MainActivity

    /** Opens the car tab the way a user does; the knowledge base is its first page. */
    private fun carTab() {
        // Each test builds a fresh MainActivity. The knowledge home is ready once the status
        // reports 14 entries.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tabCar).performClick()
        waitFor("knowledge home") { status() == "汽修知识 · 14 条" }
    }

    /**
     * The status view may not exist until the tab's content is built, so safe calls return null
     * and waitFor keeps polling.
     */
    private fun status() = main.findViewById<TextView>(R.id.tvAutoStatus)?.text?.toString()

    private fun content() = texts(main.findViewById(R.id.layoutAutoContent)).joinToString("\n")

    private fun tap(id: Int) = main.findViewById<View>(id).performClick()

    /**
     * The expected status also names the wait, so a timeout message says which status never
     * appeared.
     */
    private fun search(keyword: String, expectStatus: String) {
        main.findViewById<EditText>(R.id.etAutoKeyword).setText(keyword)
        tap(R.id.btnAutoSearch)
        waitFor(expectStatus) { status() == expectStatus }
    }

    /** The content card showing text, tapped. */
    private fun tapCard(text: String) {
        val content = main.findViewById<ViewGroup>(R.id.layoutAutoContent)
        (0 until content.childCount).map { content.getChildAt(it) }.first { text in texts(it) }.performClick()
    }

    /** Taps the news card titled title; returns the page that its article screen loads. */
    private fun openedPage(title: String): String {
        tapCard(title)
        val article = next<ArticleDetailsActivity>(main)
        assertTrue(screenText(article).contains(title))
        // The WebView shadow only records the URL, so the page is fetched over HTTP to compare the
        // real content of two articles.
        return URL(shadowOf(article.binding.webView).lastLoadedUrl).readText()
    }

    @Test
    fun obdQueryShowsResultCard() {
        carTab()
        tap(R.id.tabAutoObd)
        waitFor("obd home") { status() == "输入 OBD 故障码开始查询" }
        assertTrue(content(), "OBD 查询暂不可用" !in content())
        // Lower case and surrounding spaces in the input must end up as the upper-case code in the
        // status.
        search(" p0420 ", "P0420 · 查询结果")
        assertTrue(content(), "催化转化器效率低于阈值（第1排）" in content() && "英文含义：Catalyst System Efficiency Below Threshold (Bank 1)" in content())
    }

    @Test
    fun obdSampleRowUnknownCodeAndRetry() {
        carTab()
        tap(R.id.tabAutoObd)
        // An empty keyword leaves the OBD home status in place and only shows a toast.
        search("", "输入 OBD 故障码开始查询")
        assertEquals("请输入 OBD 故障码", ShadowToast.getTextOfLatestToast())
        tapCard("P267B")
        waitFor("sample query") { status() == "P267B · 查询结果" }
        assertTrue(content().contains("“B”摇臂执行器位置传感器电路范围/性能"))
        // The service's own message for an unknown code reaches the screen, with a retry.
        search("P9999", "OBD 查询失败：数据返回为空")
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btnAutoRetry).visibility)
        main.findViewById<EditText>(R.id.etAutoKeyword).setText("P0171")
        // Retry repeats the failed P9999 query, not the text now in the box. The status stays on
        // the same failure, and the wait also needs the processing text to disappear.
        tap(R.id.btnAutoRetry)
        waitFor("retry of P9999") { status() == "OBD 查询失败：数据返回为空" && "正在处理" !in content() }
    }

    @Test
    fun withoutApiKeyTheUnavailableCardsShow() {
        val key = System.getProperty("tianapi.key")
        // A blank key is set before the activity is built, so the car tab sees it from the start.
        // finally puts the old key back.
        System.setProperty("tianapi.key", "")
        try {
            carTab()
            tap(R.id.tabAutoObd)
            assertTrue(content(), "OBD 查询暂不可用" in content())
            tapCard("P0420")
            assertEquals("OBD 查询暂不可用", ShadowToast.getTextOfLatestToast())
            tap(R.id.tabAutoNews)
            waitFor("news unavailable") { status() == "汽车资讯暂不可用" }
        } finally {
            System.setProperty("tianapi.key", key)
        }
    }

    @Test
    fun newsListSearchAndOpenArticle() {
        carTab()
        tap(R.id.tabAutoNews)
        waitFor("news feed") { status() == "汽车资讯 · 6 条" }
        search("新能源", "“新能源”相关资讯 · 2 条")
        assertTrue(content().contains("新能源汽车冬季续航保养指南") && content().contains("新能源汽车高压系统维修安全规范"))
        // Each card opens the page of its own article.
        val winter = openedPage("新能源汽车冬季续航保养指南")
        val safety = openedPage("新能源汽车高压系统维修安全规范")
        assertTrue(winter.contains("<h1>新能源汽车冬季续航保养指南</h1>") && safety.contains("<h1>新能源汽车高压系统维修安全规范</h1>"))
        assertNotEquals(winter, safety)
        // No match is TianAPI's "empty" answer, shown as an empty list, not an error.
        search("无此关键词", "“无此关键词”相关资讯 · 0 条")
        assertTrue(content().contains("暂无资讯"))
    }

    @Test
    fun knowledgeCategoriesItemsAndSearch() {
        carTab()
        // The knowledge home lists categories with entry counts, and tapping one narrows the list
        // to that category.
        assertTrue(content(), content().contains("制动系统") && content().contains("2 条知识"))
        tapCard("制动系统")
        waitFor("category") { status() == "制动系统 · 3 条" }
        assertTrue(content().contains("刹车片磨损判断") && content().contains("制动跑偏排查"))
        // Title/content match, a category-only match, case-insensitive, and none.
        search("刹车", "“刹车”搜索结果 · 3 条")
        search("电气", "“电气”搜索结果 · 2 条")
        search("变速箱", "“变速箱”搜索结果 · 2 条")
        assertTrue(content().contains("变速箱换挡冲击与打滑"))
        // A lower-case query finds titles written with upper-case letters.
        search("r134a", "“r134a”搜索结果 · 2 条")
        assertTrue(content().contains("R134a与R1234yf不可混加"))
        search("冷媒", "“冷媒”搜索结果 · 0 条")
        assertTrue(content().contains("没有找到相关知识"))
        // A blank search returns to the full knowledge home.
        search(" ", "汽修知识 · 14 条")
    }
}
