/*
 * Tests the two ways CozeRepository talks to the chat service: startChatAndWait polls and then
 * reads the answer, and startChatStreaming reads server-sent events. The first class runs under
 * Robolectric against the shared StubServer, whose address StubEnv put in coze.base_url. The
 * second class runs under plain JUnit with its own HttpServer, which answers with whatever status
 * and body the test set last. That class builds CozeApiService.api while the property points at
 * its own server. Both calls return a Result, and failures are expected as CozeApiException with a
 * code and a message.
 */
package com.lanrania.module_custom.data

import com.lanrania.module_custom.StubEnv
import com.lanrania.module_custom.api.coze.CozeApiService
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CozeRepositoryTest : StubEnv() {

    @Test
    fun startChatAndWaitPollsThenReadsTheAnswer() {
        val run = runBlocking {
            // The conversation id is passed with spaces around it and must come back trimmed. A 10
            // ms retry delay keeps the polling loop short.
            CozeRepository.startChatAndWait("空调 E1 报警", "bot", conversationId = " conv_keep ", retryDelayMillis = 10)
        }.getOrThrow()
        assertEquals("completed", run.chat.status)
        assertEquals("conv_keep", run.chat.conversation_id)
        // Only the answer message counts, not the follow-up suggestion.
        assertTrue(run.answerText, run.answerText.startsWith("关于「空调 E1 报警」的检修建议"))
        assertTrue(run.answerText, !run.answerText.contains("还有哪些常见原因"))
    }

    @Test
    fun streamResolvesIdsAndJoinsOnlyTheAnswerDeltas() {
        // A set collapses repeated callbacks with the same pair, so the later equality shows that
        // exactly one distinct pair was reported.
        val resolved = mutableSetOf<Pair<String, String>>()
        val deltas = StringBuilder()
        // The stream runs on Dispatchers.IO while waitFor idles the main looper. Callbacks posted
        // to the main thread only run when that looper is idled, so blocking the test thread here
        // would stall them.
        val call = CoroutineScope(Dispatchers.IO).async {
            CozeRepository.startChatStreaming("冰箱 不制冷", "bot", onChatResolved = { c, id -> resolved += c to id }) {
                deltas.append(it)
            }
        }
        waitFor("stream") { call.isCompleted }
        // The call has already completed, so await returns at once.
        val result = runBlocking { call.await() }.getOrThrow()
        assertTrue(result.conversationId.startsWith("conv_") && result.chatId.startsWith("chat_"))
        assertEquals(setOf(result.conversationId to result.chatId), resolved)
        // The completed message repeats the whole answer; it must not be added again.
        assertEquals(deltas.toString().trim(), result.answerText)
        // Two parts mean the question's phrase occurs exactly once in the answer. A second copy
        // from the completed message would give three.
        assertEquals(2, result.answerText.split("关于「冰箱 不制冷」").size)
        // Line breaks streamed as deltas of their own stay in the answer.
        assertEquals(5, result.answerText.lines().size)
    }
}

/**
 * Odd answers the stand-in never gives, from a scripted server. Runs outside Robolectric, so the
 * repository's lazily built client is this class loader's own and points here. No event carries
 * both ids or an accepted delta, since those hop to the Android main thread.
 */
class CozeStreamEventsTest {
    companion object {
        @Volatile private var status = 200
        @Volatile private var body = ""
        /**
         * Port 0 lets the system choose a free loopback port, and a backlog of 0 uses the system
         * default.
         */
        private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

        @BeforeClass
        @JvmStatic
        fun start() {
            // Every path gets the same status and body, so each test only has to set those two
            // fields before calling.
            server.createContext("/") { ex ->
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            server.start()
            val old = System.getProperty("coze.base_url")
            System.setProperty("coze.base_url", "http://127.0.0.1:${server.address.port}/v3/")
            try {
                // Reading CozeApiService.api builds the lazily created client now, while the
                // property names this server. The previous value is put back afterwards so other
                // test classes see their own URL.
                CozeApiService.api
            } finally {
                if (old == null) System.clearProperty("coze.base_url") else System.setProperty("coze.base_url", old)
            }
        }

        @AfterClass
        @JvmStatic
        fun stop() = server.stop(0)
    }

    /**
     * Each pair becomes one SSE event, "event:name", then "data:payload", then a blank line, all
     * joined with no separator.
     */
    private fun sse(vararg events: Pair<String, String>) =
        events.joinToString("") { (name, data) -> "event:$name\ndata:$data\n\n" }

    private fun stream() = runBlocking { CozeRepository.startChatStreaming("问题", "bot") {} }

    /**
     * If the result succeeded or failed with some other type, the cast throws, which fails the
     * test.
     */
    private fun error(result: Result<*>) = result.exceptionOrNull() as CozeApiException

    @Test
    fun oddEventsAndErrorsBecomeCozeApiExceptions() {
        // A user-role answer delta and an assistant follow_up delta are both skipped, so the
        // stream ends with an empty answer instead of an error.
        body = sse(
            "conversation.message.delta" to """{"role":"user","type":"answer","content":"u"}""",
            "conversation.message.delta" to """{"role":"assistant","type":"follow_up","content":"f"}""",
            "done" to "[DONE]"
        )
        assertEquals("", stream().getOrThrow().answerText)

        // The stream is read to its end and the last failure is thrown.
        body = sse(
            "conversation.chat.failed" to """{"last_error":{"code":1,"msg":"first"}}""",
            "conversation.chat.failed" to """{"last_error":{"code":4011,"msg":"余额不足"}}"""
        )
        // Both failure events are read. The first has code 1, and the expected pair comes from the
        // second.
        assertEquals(4011 to "余额不足", error(stream()).let { it.code to it.message })

        // On a non-200 status the exception carries the HTTP status as its code and the raw body
        // as its message.
        status = 500
        body = "boom"
        assertEquals(500 to "boom", error(stream()).let { it.code to it.message })

        status = 200
        // A plain JSON error body from the non-streaming path still becomes a CozeApiException
        // with the body's code and msg.
        body = """{"code":4000,"msg":"bot not published"}"""
        val run = runBlocking { CozeRepository.startChatAndWait("问题", "bot") }
        assertEquals(4000 to "bot not published", error(run).let { it.code to it.message })
    }
}
