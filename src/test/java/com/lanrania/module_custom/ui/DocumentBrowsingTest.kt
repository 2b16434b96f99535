/*
 * Exercises the document side of RepairCenterActivity, which MainActivity opens from
 * documentEntry. The activity lists categories, directories and keyword results from
 * repair.source.base_url. Opening a document saves it to the recent list and starts
 * ArticleDetailsActivity. Tests that open documents first switch MembershipService's paid test
 * flag on. tearDown switches it off and points the source URL back at the StubServer after every
 * test, since one test sends it to an unreachable address. The last test fills the recent list
 * directly and checks what MainActivity's recent rows do when tapped.
 */
package com.lanrania.module_custom.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanrania.module_custom.R
import com.lanrania.module_custom.StubEnv
import com.lanrania.module_custom.ad.MembershipService
import com.lanrania.module_custom.entity.RepairSourceItem
import com.lanrania.module_custom.net.RepairSourceRepository
import com.lanrania.module_custom.ui.activity.ArticleDetailsActivity
import com.lanrania.module_custom.ui.activity.RepairCenterActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocumentBrowsingTest : StubEnv() {

    @After
    fun tearDown() {
        MembershipService.setPaidForTest(false)
        System.setProperty("repair.source.base_url", server.url())
    }

    @Test
    fun categoriesDirectoryAndDocumentOpenSavesRecentAndStartsReader() {
        MembershipService.setPaidForTest(true)
        // openDocuments returns once the category list has loaded, so tapRow finds its rows.
        val center = openDocuments()
        tapRow(center, "空调维修资料")
        waitFor("directory 1") { center.binding.tvStatus.text == "空调维修资料 · 3 条" }
        assertEquals(listOf("格力空调维修手册", "美的空调故障排查指南", "变频空调电路图"), rowTitles(center))
        tapRow(center, "格力空调维修手册")
        val reader = next<ArticleDetailsActivity>(center)
        assertEquals("格力空调维修手册", reader.binding.tvTitle.text.toString())
        // Opening the manual added it to the recent list, which now holds only that document's id.
        assertEquals(listOf(11), RepairSourceRepository.loadRecent(center).map { it.id })
    }

    @Test
    fun keywordSearchListsMatchesAndEmptyResultSaysSo() {
        val center = openDocuments()
        search(center, "手册")
        waitFor("search") { center.binding.tvStatus.text == "“手册”资料搜索 · 3 条" }
        assertEquals(listOf("格力空调维修手册", "海尔冰箱维修手册", "滚筒洗衣机维修手册"), rowTitles(center))
        search(center, "无此资料")
        waitFor("empty search") { center.binding.tvStatus.text == "没有找到“无此资料”相关资料" }
        // An empty result still shows one row, carrying the same message as the status line.
        assertEquals(listOf("没有找到“无此资料”相关资料"), rowTitles(center))
    }

    @Test
    fun directoryFailurePopsItsLevelAndRetryLoadsIt() {
        MembershipService.setPaidForTest(true)
        val center = openDocuments()
        // Requests to this loopback address fail, so the directory load fails on purpose.
        System.setProperty("repair.source.base_url", "http://127.0.0.1:9/")
        tapRow(center, "洗衣机维修资料")
        waitFor("directory failure") { center.binding.tvStatus.text == "资料目录打开失败" }
        // The level pushed for the failed directory is popped again. After a successful retry the
        // stack is still empty.
        assertTrue(center.screenStack.isEmpty())
        assertEquals(View.VISIBLE, center.binding.btnRetry.visibility)
        System.setProperty("repair.source.base_url", server.url())
        center.binding.btnRetry.performClick()
        waitFor("retry") { center.binding.tvStatus.text == "洗衣机维修资料 · 2 条" }
        assertTrue(center.screenStack.isEmpty())
    }

    @Test
    fun homeShowsFiveRecentAndOpensThemOrSearchesTitleWithoutLink() {
        val app = RuntimeEnvironment.getApplication()
        val links = listOf("", "1", server.url() + "files/guide.html", "a", "b", "c")
        val titles = listOf("海尔冰箱维修手册", "滚筒洗衣机维修手册", "冰箱制冷系统检修要点", "D", "E", "F")
        // Saving in reverse makes index 0 the newest, so the home row shows indices 0..4 and
        // leaves out 5.
        for (i in 5 downTo 0) {
            RepairSourceRepository.saveRecent(app, RepairSourceItem(i, titles[i], "", links[i], "", "pdf", false, false))
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val recent = main.findViewById<ViewGroup>(R.id.recentContainer)
        assertEquals(5, recent.childCount)
        fun tapRecent(i: Int) = recent.getChildAt(i).performClick()

        // Index 2 has an http link, so it opens the reader directly on that URL.
        tapRecent(2)
        val reader = next<ArticleDetailsActivity>(main)
        assertEquals(links[2], shadowOf(reader.binding.webView).lastLoadedUrl)
        // Index 0 has an empty link, so it opens the repair center searching its title.
        tapRecent(0)
        val center = next<RepairCenterActivity>(main)
        waitFor("title search") { center.binding.tvStatus.text == "“海尔冰箱维修手册”资料搜索 · 1 条" }
        // Index 1 has a link that is not a web address, so it also goes to a title search. Only
        // the intent is checked here.
        tapRecent(1)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(RepairCenterActivity::class.java.name, intent.component?.className)
        assertEquals("滚筒洗衣机维修手册", intent.getStringExtra("keyword"))
    }

    private fun openDocuments(): RepairCenterActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.documentEntry).performClick()
        val center = next<RepairCenterActivity>(main)
        waitFor("categories") { center.binding.tvStatus.text == "资料分类 · 3 个" }
        return center
    }

    private fun search(center: RepairCenterActivity, keyword: String) {
        center.binding.etKeyword.setText(keyword)
        center.binding.btnSearch.performClick()
    }

    /**
     * Row titles are read from laid-out child views, so layOut runs first to create them.
     */
    private fun rowTitles(center: RepairCenterActivity): List<String> {
        layOut(center)
        val rv = center.binding.rvContent
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() }
    }
}
