package com.lanrania.module_custom.ui.adapter

import android.widget.FrameLayout
import android.widget.TextView
import com.lanrania.module_custom.R
import com.lanrania.module_custom.StubEnv
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AiAdvisorChatAdapterTest : StubEnv() {

    private fun rendered(vararg contents: String): List<String> {
        val adapter = AiAdvisorChatAdapter()
        adapter.submitList(contents.map { AiAdvisorChatMessage(it, fromUser = false) })
        val holder = adapter.createViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        return contents.indices.map {
            adapter.bindViewHolder(holder, it)
            holder.itemView.findViewById<TextView>(R.id.tvAiChatMessage).text.toString()
        }
    }

    @Test
    fun answerMarkdownIsCleanedBeforeRendering() {
        val texts = rendered(
            // Escaped line breaks, a fenced "markdown" block, a shared indent, a heading with no space.
            "```markdown\\n    ##排查步骤\\r\\n    1. 断电\\n    2. 测量\\n```",
            // A compact reply whose list markers sit on one line.
            "步骤： - 断电 - 测量",
            // A well-formed heading keeps its level; bold around the label is dropped.
            "## **✅ 必须停止的情况：** 燃气泄漏",
            // A negative number after a space stays in its sentence.
            "室外低于 -5℃ 时先预热"
        )
        assertEquals(listOf("排查步骤\n\n断电\n测量", "步骤：\n\n断电\n测量", "✅ 必须停止的情况： 燃气泄漏", "室外低于 -5℃ 时先预热"), texts)
    }
}
