/*
 * Runs the AI advisor chat screen as a user would, through MainActivity under Robolectric, with
 * membership switched on for each test. The repair test asks a question with a chip and then a
 * typed one, and checks through AiAdvisorChatRepository that both answers share one conversation
 * id. It then stops an answer, regenerates and copies it, starts a new conversation, and reopens
 * the chat to find and clear the stored history. The car test checks that questions asked from the
 * car tab are saved under the "auto_repair" profile and not under "repair". An answer is
 * recognised by the prefix that StubServer's answer text begins with, and the chat counts as idle
 * once the send button reads 发送 again.
 */
package com.lanrania.module_custom.ui.activity

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanrania.module_custom.R
import com.lanrania.module_custom.StubEnv
import com.lanrania.module_custom.ad.MembershipService
import com.lanrania.module_custom.data.AiAdvisorChatRepository
import com.lanrania.module_custom.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AiAdvisorChatTest : StubEnv() {

    /**
     * MembershipService is a single object, so the flag set here holds across tests in the same
     * JVM; unpaid() puts the default back after each test.
     */
    @Before
    fun paid() = MembershipService.setPaidForTest(true)

    @After
    fun unpaid() = MembershipService.setPaidForTest(false)

    @Test
    fun repairChatFromHome() {
        val main = startMain()
        val chat = openChat(main, R.id.aiRepairEntry)
        assertTrue(shown(chat).contains("AI 维修助手"))

        chat.findViewById<View>(R.id.chipRepairCooling).performClick()
        // The chip sends its own fixed question, so the wait has to name that question in full.
        awaitAnswer(chat, "空调不制冷，一般应该按什么顺序排查？")
        ask(chat, "格力 E1 报警")
        awaitAnswer(chat, "格力 E1 报警")
        // A conversation id starting with conv_ is the form StubServer gives a chat that arrived
        // with no conversation_id.
        val conversation = lastAnswer(chat, "repair", "格力 E1 报警").conversationId
        assertTrue(conversation.orEmpty().startsWith("conv_"))
        // The same id on the chip's earlier answer shows that the typed question continued the
        // existing conversation. lastAnswer matches by prefix, so the short "空调不制冷" is enough to
        // find that answer.
        assertEquals(conversation, lastAnswer(chat, "repair", "空调不制冷").conversationId)

        // The second tap on the send button stops the answer.
        ask(chat, "洗衣机 E4")
        // While an answer is still arriving, the send button reads 停止, and the next tap stops
        // generation rather than sending.
        assertEquals("停止", chat.findViewById<TextView>(R.id.btnAiAdvisorSend).text.toString())
        chat.findViewById<View>(R.id.btnAiAdvisorSend).performClick()
        waitFor("stopped") { shown(chat).contains("已停止生成，你可以继续补充问题。") && idle(chat) }

        val rows = rowCount(chat)
        lastRow(chat).findViewById<View>(R.id.ivAiChatRefresh).performClick()
        awaitAnswer(chat, "洗衣机 E4")
        // The refresh replaces the stopped answer in its own row, so the row count stays the same
        // and the stop notice is gone.
        assertEquals(rows, rowCount(chat))
        assertFalse(shown(chat).contains("已停止生成"))

        lastRow(chat).findViewById<View>(R.id.ivAiChatCopy).performClick()
        // primaryClip!! fails the test if the copy put nothing on the clipboard.
        val clip = (chat.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.startsWith("关于「洗衣机 E4」的检修建议"))

        manage(chat, R.id.btnAiAdvisorNewConversation)
        waitFor("new conversation") { shown(chat).contains("已开始新对话") }
        ask(chat, "热水器 E1")
        awaitAnswer(chat, "热水器 E1")
        // After the new-conversation action, the next question must get a fresh conversation id.
        assertNotEquals(conversation, lastAnswer(chat, "repair", "热水器 E1").conversationId)

        // History comes back from Room when the chat opens again.
        val reopened = openChat(main, R.id.aiRepairEntry)
        waitFor("history") { shown(reopened).contains("关于「热水器 E1」") }
        manage(reopened, R.id.btnAiAdvisorClearHistory)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnAiAdvisorConfirmClear).performClick()
        waitFor("cleared") { shown(reopened).contains("聊天记录已清空") && rowCount(reopened) == 1 }
        assertEquals(1, runBlocking { AiAdvisorChatRepository(main, "repair").getMessages() }.size)
    }

    @Test
    fun carChatKeepsItsOwnHistory() {
        val main = startMain()
        main.findViewById<View>(R.id.tabCar).performClick()
        val chat = openChat(main, R.id.autoAiEntry)
        assertTrue(shown(chat).contains("汽修 AI 助手"))

        chat.findViewById<View>(R.id.chipRepairCooling).performClick()
        val question = "P0420 催化系统效率低，一般应该按什么顺序排查？"
        awaitAnswer(chat, question)
        val auto = runBlocking { AiAdvisorChatRepository(main, "auto_repair").getMessages() }
        assertTrue(auto.any { it.fromUser && it.content == question })
        val repair = runBlocking { AiAdvisorChatRepository(main, "repair").getMessages() }
        assertFalse(repair.any { it.content.contains("P0420") })
    }

    private fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun openChat(main: MainActivity, entry: Int): AiAdvisorChatActivity {
        // The entry is tapped only once it is visible. next() then picks up the chat activity that
        // MainActivity started.
        waitFor("entry") { main.findViewById<View>(entry)?.visibility == View.VISIBLE }
        main.findViewById<View>(entry).performClick()
        val chat = next<AiAdvisorChatActivity>(main)
        // The input is enabled only when the chat is ready, so this wait keeps ask() from typing
        // into a disabled field.
        waitFor("history loaded") { chat.findViewById<EditText>(R.id.etAiAdvisorInput).isEnabled }
        return chat
    }

    private fun ask(chat: Activity, question: String) {
        chat.findViewById<EditText>(R.id.etAiAdvisorInput).setText(question)
        chat.findViewById<View>(R.id.btnAiAdvisorSend).performClick()
    }

    private fun awaitAnswer(chat: Activity, question: String) =
        waitFor("answer to $question") { shown(chat).contains("关于「$question」的检修建议") && idle(chat) }

    private fun idle(chat: Activity) = chat.findViewById<TextView>(R.id.btnAiAdvisorSend).text.toString() == "发送"

    private fun manage(chat: Activity, button: Int) {
        chat.findViewById<View>(R.id.btnAiAdvisorManage).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
    }

    /**
     * last() throws NoSuchElementException when no saved answer matches, which fails the test with
     * no extra assert needed.
     */
    private fun lastAnswer(context: Context, profile: String, question: String) = runBlocking {
        AiAdvisorChatRepository(context, profile).getMessages().last { !it.fromUser && it.content.startsWith("关于「$question") }
    }

    private fun rows(chat: Activity) = chat.findViewById<RecyclerView>(R.id.rvAiAdvisorChat)

    private fun rowCount(chat: Activity) = rows(chat).adapter!!.itemCount

    private fun lastRow(chat: Activity): View {
        // layOut runs first so the last row has a view holder. findViewHolderForAdapterPosition
        // gives null for a row that is not laid out, and the !! would then throw.
        layOut(chat)
        return rows(chat).findViewHolderForAdapterPosition(rowCount(chat) - 1)!!.itemView
    }

    private fun shown(chat: Activity): String {
        layOut(chat)
        return screenText(chat)
    }
}
