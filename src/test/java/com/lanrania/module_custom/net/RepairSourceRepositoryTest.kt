/*
 * Tests the recent-documents list that RepairSourceRepository keeps in SharedPreferences: its
 * order, de-duplication, cap, and how loadRecent reads stored JSON. item builds a RepairSourceItem
 * whose title and link come from its id.
 */
package com.lanrania.module_custom.net

import android.content.Context
import com.lanrania.module_custom.StubEnv
import com.lanrania.module_custom.entity.RepairSourceItem
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RepairSourceRepositoryTest : StubEnv() {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    private fun item(id: Int, link: String = "l$id") = RepairSourceItem(id, "t$id", "", link, "", "pdf", false, false)

    @Test
    fun recentIsNewestFirstDedupedByIdAndLinkAndCappedAtTen() {
        (1..12).forEach { RepairSourceRepository.saveRecent(context, item(it)) }
        // Saving 5 again moves it to the front. Id 7 with another link is a separate entry,
        // because matching needs both id and link. The cap of ten then drops ids 1..3, giving 7,
        // 5, 12 down to 6, then 4.
        RepairSourceRepository.saveRecent(context, item(5))
        RepairSourceRepository.saveRecent(context, item(7, "other"))
        val recent = RepairSourceRepository.loadRecent(context)
        assertEquals(listOf(7, 5, 12, 11, 10, 9, 8, 7, 6, 4), recent.map { it.id })
        assertEquals(listOf("other", "l5"), recent.take(2).map { it.link })
        // The whole stored item must compare equal to the one saved, not just its id.
        assertEquals(item(12), recent[2])
    }

    @Test
    fun loadRecentThrowsOnNonArrayAndSkipsNonObjects() {
        val prefs = context.getSharedPreferences("repair_source_repository", Context.MODE_PRIVATE)
        // The number in the array is skipped, and the object's missing fields come back as empty
        // strings and false.
        prefs.edit().putString("recent_items", "[1, {\"id\": 3, \"link\": \"x\"}]").commit()
        assertEquals(listOf(RepairSourceItem(3, "", "", "x", "", "", false, false)), RepairSourceRepository.loadRecent(context))
        prefs.edit().putString("recent_items", "{}").commit()
        // A top-level JSON object is not an array, so the exception escapes loadRecent.
        assertThrows(JSONException::class.java) { RepairSourceRepository.loadRecent(context) }
    }
}
