/*
 * Tests the fault-code side of RepairCenterActivity, which MainActivity's codeEntry opens in CODE
 * mode against the StubServer's code service. It covers the brand list and its alphabet index,
 * drilling from brand to category to code to detail, related and global searches, back navigation,
 * ignoring late answers, failure with retry, and how the home search box picks a mode. Membership
 * is set to paid before each test and cleared after it. rows reads the adapter's currentList, so
 * it sees every row whether laid out or not. tapRow clicks a laid-out row view by its title.
 */
package com.lanrania.module_custom.ui

import android.app.Activity
import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanrania.lib_base.adapter.ViewBindAdapter
import com.lanrania.module_custom.R
import com.lanrania.module_custom.StubEnv
import com.lanrania.module_custom.ad.MembershipService
import com.lanrania.module_custom.entity.RepairCenterAction
import com.lanrania.module_custom.entity.RepairCenterRow
import com.lanrania.module_custom.entity.RepairCodeItem
import com.lanrania.module_custom.ui.activity.RepairCenterActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RepairCodeLookupTest : StubEnv() {

    @Before
    fun paid() = MembershipService.setPaidForTest(true)

    @After
    fun unpaid() = MembershipService.setPaidForTest(false)

    @Test
    fun drillDownToCodeDetailThenRelatedSearchAndBack() {
        val center = openCodeCenter()
        // Fourteen brands load, and the first four carry the hot badge.
        assertEquals("品牌库 · 14 个", status(center))
        assertEquals(listOf("格力", "美的", "海尔", "奥克斯"), rows(center).take(4).map { it.title })
        assertEquals(listOf("热门"), rows(center).take(4).map { it.badge }.distinct())
        assertEquals(14, rows(center).size)
        // Each index letter is its own TextView, and joining them in view order gives the index
        // string.
        assertEquals("ABCDGHMSTWXZ", texts(center.findViewById(R.id.alphabetIndexContainer)).joinToString(""))

        tapRow(center, "格力")
        waitFor("categories") { status(center) == "格力 · 2 个设备品类" }
        assertEquals(listOf("空调", "热水器"), rows(center).map { it.title })
        tapRow(center, "空调")
        waitFor("codes") { status(center) == "格力空调 · 4 条故障码" }
        assertEquals(listOf("E1", "E4", "F2", "H1"), rows(center).map { it.title })
        tapRow(center, "E1")
        val detail = center.findViewById<ViewGroup>(R.id.layoutCodeDetailContent)
        // The detail is shown in scrollCodeDetail instead of the list, and its texts are read once
        // it becomes visible.
        waitFor("detail") { center.findViewById<View>(R.id.scrollCodeDetail).visibility == View.VISIBLE }
        val shown = texts(detail)
        listOf("故障含义", "系统高压过高", "解决方案", "清洗室外机冷凝器", "参考资料", "格力空调维修手册 第3章",
            "相关搜索", "高压保护", "E4", "H1").forEach { assertTrue(it, shown.any { t -> t.contains(it) }) }

        // The copy button puts a text block on the clipboard that starts with the code and
        // includes the solution and related-search sections.
        viewWithText(detail, "复制故障详情").performClick()
        assertEquals("已复制", ShadowToast.getTextOfLatestToast())
        val clip = center.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith("E1 故障详情") && clip.contains("解决方案：") && clip.contains("相关搜索："))

        // Tapping a related term starts a global search for it and fills the keyword box.
        viewWithText(detail, "E4").performClick()
        waitFor("related search") { status(center) == "“E4”搜索 · 2 条故障码" }
        assertEquals(listOf(1002, 2002), rows(center).map { it.codeItem?.id })
        assertEquals("E4", center.findViewById<EditText>(R.id.etKeyword).text.toString())

        // btnBackLevel undoes the search and restores the code list. Each onBackPressed then
        // climbs one level, and back at the brand root finishes the activity.
        center.findViewById<View>(R.id.btnBackLevel).performClick()
        assertEquals("格力空调 · 4 条故障码", status(center))
        assertEquals(listOf("E1", "E4", "F2", "H1"), rows(center).map { it.title })
        center.onBackPressed()
        assertEquals(listOf("空调", "热水器"), rows(center).map { it.title })
        center.onBackPressed()
        assertEquals("品牌库 · 14 个", status(center))
        assertEquals(View.GONE, center.findViewById<View>(R.id.btnBackLevel).visibility)
        center.onBackPressed()
        assertTrue(center.isFinishing)
    }

    @Test
    fun backLevelBeforeCategoriesArriveKeepsTheBrandList() {
        val center = openCodeCenter()
        // The categories request stays unanswered until release runs. finally releases it even if
        // an assertion fails.
        val release = server.hold("api/code/brandCategory")
        try {
            tapRow(center, "美的")
            assertEquals("正在加载美的设备品类...", status(center))
            center.findViewById<View>(R.id.btnBackLevel).performClick()
        } finally {
            release.run()
        }
        // The late answer belongs to the screen that was left, so the brand list stays.
        assertThrows(AssertionError::class.java) { waitFor("late categories", 2_000) { status(center) != "品牌库 · 14 个" } }
        assertEquals(14, rows(center).size)
        // The loading indicator also has to be hidden, since the screen went back before the
        // answer arrived.
        assertEquals(View.GONE, center.findViewById<View>(R.id.loading).visibility)
    }

    @Test
    fun globalSearchMergesBrandsAndCodesAndCategorySearchStaysInScope() {
        val center = openCodeCenter()
        search(center, "格力")
        // A global search merges one brand row with five code rows. E1 appears twice because two
        // codes share that title.
        waitFor("global search") { status(center) == "“格力”搜索 · 1 个品牌 / 5 条故障码" }
        assertEquals(listOf("格力", "E1", "E4", "F2", "H1", "E1"), rows(center).map { it.title })
        assertEquals("品牌", rows(center)[0].badge)

        tapRow(center, "格力")
        waitFor("categories") { status(center) == "格力 · 2 个设备品类" }
        tapRow(center, "空调")
        waitFor("codes") { status(center).startsWith("格力空调 · ") }
        // Inside a category, the search hint names the brand and category, and a search there
        // returns only that category's match.
        assertEquals("在格力空调内搜索", center.findViewById<EditText>(R.id.etKeyword).hint.toString())
        search(center, "E1")
        waitFor("category search") { status(center) == "空调 · 1 条结果" }
        assertEquals(listOf(1001), rows(center).map { it.codeItem?.id })
        center.findViewById<View>(R.id.btnBackLevel).performClick()
        // Going back one level from the in-category result restores the category's full code list.
        assertEquals(listOf("E1", "E4", "F2", "H1"), rows(center).map { it.title })
    }

    @Test
    fun homeSearchBoxRoutesDocumentWordsToDocumentModeElseCodeMode() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val box = main.findViewById<EditText>(R.id.etKeyword)
        // A phrase with document words opens DOCUMENT mode with the trimmed keyword. A bare code
        // like E1 opens CODE mode instead.
        box.setText(" 空调维修手册 ")
        main.findViewById<View>(R.id.btnSearch).performClick()
        val docs = next<RepairCenterActivity>(main)
        assertEquals("DOCUMENT", docs.intent.getStringExtra("mode"))
        assertEquals("空调维修手册", docs.intent.getStringExtra("keyword"))
        waitFor("document search") { status(docs) == "“空调维修手册”资料搜索 · 1 条" }
        assertEquals(listOf("格力空调维修手册"), rows(docs).map { it.title })

        box.setText("E1")
        main.findViewById<View>(R.id.btnSearch).performClick()
        val codes = next<RepairCenterActivity>(main)
        assertEquals("CODE", codes.intent.getStringExtra("mode"))
        waitFor("code search") { status(codes) == "“E1”搜索 · 3 条故障码" }
        // The code search keeps the server's order, ids 1001, 2001, 1005.
        assertEquals(listOf(1001, 2001, 1005), rows(codes).map { it.codeItem?.id })
    }

    @Test
    fun failuresShowErrorStateWithRetry() {
        val center = openCodeCenter()
        val retry = center.findViewById<View>(R.id.btnRetry)
        val goodUrl = System.getProperty("repair.code.base_url")
        // The address is unreachable, so loading the brand's categories fails. The good URL is put
        // back before retry so the retry succeeds.
        System.setProperty("repair.code.base_url", "http://127.0.0.1:9/")
        try {
            tapRow(center, "海尔")
            waitFor("network error") { status(center) == "海尔品类加载失败" }
        } finally {
            System.setProperty("repair.code.base_url", goodUrl)
        }
        assertEquals(View.VISIBLE, retry.visibility)
        // On failure the list is replaced by one static hint row, and the scene hint mentions
        // retrying.
        assertEquals(RepairCenterAction.STATIC_HINT, rows(center).single().action)
        assertTrue(center.findViewById<TextView>(R.id.tvSceneHint).text.contains("点击右侧重试"))
        retry.performClick()
        waitFor("retry") { status(center) == "海尔 · 2 个设备品类" }
        assertEquals(listOf("冰箱", "洗衣机"), rows(center).map { it.title })
        assertEquals(View.GONE, retry.visibility)

        // A code the service doesn't know: its "info" message reaches the screen.
        val unknown = RepairCodeItem(9999, "Z9", "", "", "", "", "", 3, 301, false)
        // showRows puts a row for an id the service does not know straight into the list, so
        // tapping it reaches the detail error path.
        center.showRows(listOf(RepairCenterRow("Z9", "", "故障", action = RepairCenterAction.CODE_ITEM, codeItem = unknown)), "test")
        tapRow(center, "Z9")
        waitFor("detail error") { status(center) == "故障详情加载失败" }
        assertEquals("故障码不存在或已下架：9999", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, retry.visibility)
    }

    private fun openCodeCenter(): RepairCenterActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.codeEntry).performClick()
        val center = next<RepairCenterActivity>(main)
        assertEquals("CODE", center.intent.getStringExtra("mode"))
        waitFor("brands") { status(center).startsWith("品牌库") }
        return center
    }

    private fun status(a: Activity) = a.findViewById<TextView>(R.id.tvStatus).text.toString()

    /**
     * The adapter's current list is cast back to RepairCenterRow, so each row's title, badge,
     * action and codeItem can be checked.
     */
    private fun rows(a: Activity): List<RepairCenterRow> =
        (a.findViewById<RecyclerView>(R.id.rvContent).adapter as ViewBindAdapter<*, *>).currentList.map { it as RepairCenterRow }

    private fun search(a: Activity, keyword: String) {
        a.findViewById<EditText>(R.id.etKeyword).setText(keyword)
        a.findViewById<View>(R.id.btnSearch).performClick()
    }

    private fun viewWithText(root: View, text: String): View = when {
        root is TextView && root.text.toString() == text -> root
        // The search is depth-first in child order. A child without a match throws
        // NoSuchElementException, which runCatching turns into null. If no child matches,
        // firstNotNullOf throws, and the caller one level up turns that into null in the same way.
        root is ViewGroup -> (0 until root.childCount).firstNotNullOf { runCatching { viewWithText(root.getChildAt(it), text) }.getOrNull() }
        else -> throw NoSuchElementException(text)
    }
}
