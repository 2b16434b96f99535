/*
 * Talks to the chat service through CozeApi in two ways and returns each outcome as a Result, so
 * validation errors and CozeApiException come back as failures rather than being thrown.
 * startChatAndWait creates a chat without streaming, polls its status until it finishes or the
 * retry budget runs out, then fetches its messages. startChatStreaming reads the server-sent event
 * stream line by line, gathers the ids and forwards each assistant answer fragment to the caller's
 * callbacks on the main dispatcher. extractAnswerText turns the polled message list into one
 * answer string, using the same assistant and answer filter that the streaming path applies to
 * deltas.
 */
package com.lanrania.module_custom.data

import com.google.gson.JsonParser
import com.lanrania.module_custom.api.coze.CozeApi
import com.lanrania.module_custom.api.coze.CozeApiService
import com.lanrania.module_custom.api.coze.CozeConfig
import com.lanrania.module_custom.entity.coze.CozeChatData
import com.lanrania.module_custom.entity.coze.CozeChatMessage
import com.lanrania.module_custom.entity.coze.CozeChatRequest
import com.lanrania.module_custom.entity.coze.CozeChatResultMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object CozeRepository {

    /**
     * This is a getter, not a stored value, so every call reads CozeApiService.api again at that
     * moment.
     */
    private val api: CozeApi
        get() = CozeApiService.api

    suspend fun startChatAndWait(
        content: String,
        botId: String,
        userId: String = CozeConfig.DEFAULT_USER_ID,
        conversationId: String? = null,
        autoSaveHistory: Boolean = true,
        maxRetryCount: Int = 120,
        retryDelayMillis: Long = 1000
    ): Result<CozeChatRunResult> = runCatching {
        val firstData = startChat(
            content = content,
            botId = botId,
            userId = userId,
            conversationId = conversationId,
            autoSaveHistory = autoSaveHistory
        )

        // orEmpty turns a null id into an empty string, so the blank check below catches both
        // missing and blank ids.
        val chatId = firstData.id.orEmpty()
        val finalConversationId = firstData.conversation_id.orEmpty()

        if (chatId.isBlank() || finalConversationId.isBlank()) {
            throw CozeApiException(code = 0, message = "扣子接口未返回 chat_id 或 conversation_id")
        }

        // The creation response is the first status; if it already reports isFinished, the loop is
        // skipped and retrieveChat is never called.
        var chatData = firstData
        var retryCount = 0

        // Poll until the chat finishes or the retry budget runs out
        while (retryCount < maxRetryCount && !chatData.isFinished) {
            // The wait comes before each lookup. With the defaults of 120 retries and 1000 ms,
            // polling waits about 120 seconds in total before giving up.
            delay(retryDelayMillis)
            chatData = retrieveChat(
                conversationId = finalConversationId,
                chatId = chatId
            )
            retryCount++
        }

        // This is reached either with a finished status or with an exhausted budget. Any status
        // other than "completed", including one still running after a timeout, becomes an
        // exception. Its code comes from last_error or is 0, and when msg is blank the message
        // falls back to a fixed text with the status appended.
        if (chatData.status != "completed") {
            throw CozeApiException(
                code = chatData.last_error?.code ?: 0,
                message = chatData.last_error?.msg.orEmpty().ifBlank {
                    "扣子对话未完成：${chatData.status.orEmpty()}"
                }
            )
        }

        // Messages are fetched only after the chat has completed.
        val messages = getMessageList(
            conversationId = finalConversationId,
            chatId = chatId
        )

        CozeChatRunResult(
            chat = chatData,
            messages = messages
        )
    }

    /**
     * The whole body runs on Dispatchers.IO, but both callbacks are switched to
     * Dispatchers.Main.immediate. Any exception, including a failure event seen in the stream,
     * comes back as a failed Result.
     */
    suspend fun startChatStreaming(
        content: String,
        botId: String,
        userId: String = CozeConfig.DEFAULT_USER_ID,
        conversationId: String? = null,
        autoSaveHistory: Boolean = true,
        onChatResolved: suspend (conversationId: String, chatId: String) -> Unit = { _, _ -> },
        onAnswerDelta: suspend (delta: String) -> Unit
    ): Result<CozeChatStreamResult> = withContext(Dispatchers.IO) {
        runCatching {
            val finalContent = content.trim()
            require(finalContent.isNotEmpty()) { "对话内容不能为空" }
            require(botId.isNotBlank()) { "AI 智能体 ID 尚未配置" }

            val request = CozeChatRequest(
                bot_id = botId,
                user_id = userId,
                stream = true,
                auto_save_history = autoSaveHistory,
                additional_messages = listOf(
                    CozeChatMessage(
                        role = "user",
                        content = finalContent
                    )
                )
            )

            // A null or whitespace-only conversation id is sent as null, the same as giving none.
            val effectiveConversationId = conversationId?.trim()?.takeIf { it.isNotEmpty() }
            val response = api.startChatStream(request, effectiveConversationId)
            // A non-2xx HTTP status fails with the error body text, or with a fixed message when
            // that body is blank.
            if (!response.isSuccessful) {
                throw CozeApiException(
                    code = response.code(),
                    message = response.errorBody()?.string().orEmpty().ifBlank {
                        "扣子流式接口请求失败"
                    }
                )
            }

            val body = response.body() ?: throw CozeApiException(
                code = response.code(),
                message = "扣子流式接口未返回内容"
            )

            // Resolved ids start from the caller's conversation id and an empty chat id. Any
            // non-blank id in an event overwrites them, so if the stream never carries ids, the
            // result returns these starting values.
            var resolvedConversationId = conversationId.orEmpty()
            var resolvedChatId = ""
            // A failure is stored rather than thrown so that the stream is read to its end. It is
            // thrown after reading completes.
            var parsedError: CozeApiException? = null
            val fullAnswer = StringBuilder()

            // Handles one server-sent event: resolves ids, forwards answer deltas and records failures
            suspend fun handleEvent(event: String, data: String) {
                // Empty payloads and the "[DONE]" marker carry no JSON and are skipped.
                if (data.isBlank() || data == "[DONE]") return

                // A payload that is not a JSON object is silently ignored.
                val json = runCatching { JsonParser().parse(data).asJsonObject }.getOrNull() ?: return
                // A missing key or a JSON null gives an empty string.
                fun stringValue(key: String): String = json.get(key)
                    ?.takeUnless { it.isJsonNull }
                    ?.asString
                    .orEmpty()
                val eventConversationId = stringValue("conversation_id")
                // chat_id is preferred, and id is used when chat_id is blank.
                val eventChatId = stringValue("chat_id").ifBlank { stringValue("id") }

                if (eventConversationId.isNotBlank()) {
                    resolvedConversationId = eventConversationId
                }
                if (eventChatId.isNotBlank()) {
                    resolvedChatId = eventChatId
                }
                // The callback runs on every event once both ids are known, not just once, so it
                // can receive the same pair many times.
                if (resolvedConversationId.isNotBlank() && resolvedChatId.isNotBlank()) {
                    withContext(Dispatchers.Main.immediate) {
                        onChatResolved(resolvedConversationId, resolvedChatId)
                    }
                }

                if (event == "conversation.message.delta") {
                    val role = stringValue("role")
                    val type = stringValue("type")
                    val delta = stringValue("content")
                    // A blank type still counts as an answer, matching extractAnswerText. A delta of
                    // only a line break or space is part of the answer too.
                    if (role == "assistant" && (type == "answer" || type.isBlank()) && delta.isNotEmpty()) {
                        // Deltas are appended untrimmed, so inner spaces and line breaks are kept.
                        // Only the final text is trimmed.
                        fullAnswer.append(delta)
                        withContext(Dispatchers.Main.immediate) {
                            onAnswerDelta(delta)
                        }
                    }
                }

                // A later failure event overwrites an earlier one, and the code defaults to 0 when
                // last_error or its code is absent.
                if (event == "conversation.chat.failed") {
                    val error = json.get("last_error")?.takeUnless { it.isJsonNull }?.asJsonObject
                    val code = error?.get("code")?.takeUnless { it.isJsonNull }?.asInt ?: 0
                    val message = error?.get("msg")?.takeUnless { it.isJsonNull }?.asString
                        ?.ifBlank { "扣子对话生成失败" }
                        ?: "扣子对话生成失败"
                    parsedError = CozeApiException(code = code, message = message)
                }
            }

            // A blank line ends an event, "event:" lines set its name, and "data:" lines are
            // collected and joined with "\n". Any other line is ignored. For example, "event: x",
            // "data: {..}", "" becomes handleEvent("x", "{..}"). Trimming also strips trailing
            // spaces from each data line.
            body.charStream().buffered().use { reader ->
                var eventName = ""
                val dataLines = mutableListOf<String>()
                while (true) {
                    val line = reader.readLine() ?: break
                    when {
                        line.isBlank() -> {
                            handleEvent(eventName, dataLines.joinToString("\n"))
                            // Resetting both after each dispatch keeps one event's name and data
                            // from leaking into the next.
                            eventName = ""
                            dataLines.clear()
                        }
                        line.startsWith("event:") -> eventName = line.removePrefix("event:").trim()
                        line.startsWith("data:") -> dataLines.add(line.removePrefix("data:").trim())
                    }
                }
                // If the stream ends without a final blank line, the pending event is still
                // delivered as long as it has data lines.
                if (dataLines.isNotEmpty()) {
                    handleEvent(eventName, dataLines.joinToString("\n"))
                }
            }

            // Deltas have already reached onAnswerDelta by this point, so the caller may have
            // shown partial text even though the Result fails.
            parsedError?.let { throw it }

            CozeChatStreamResult(
                conversationId = resolvedConversationId,
                chatId = resolvedChatId,
                answerText = fullAnswer.toString().trim()
            )
        }
    }

    /**
     * Creates the chat with stream set to false and validates input the same way the streaming
     * path does.
     */
    private suspend fun startChat(
        content: String,
        botId: String,
        userId: String,
        conversationId: String?,
        autoSaveHistory: Boolean
    ): CozeChatData {
        val finalContent = content.trim()
        require(finalContent.isNotEmpty()) { "对话内容不能为空" }
        require(botId.isNotBlank()) { "AI 智能体 ID 尚未配置" }

        val request = CozeChatRequest(
            bot_id = botId,
            user_id = userId,
            stream = false,
            auto_save_history = autoSaveHistory,
            additional_messages = listOf(
                CozeChatMessage(
                    role = "user",
                    content = finalContent
                )
            )
        )

        val response = api.startChat(
            body = request,
            conversationId = conversationId?.trim()?.takeIf { it.isNotEmpty() }
        )

        // Success is judged by the code in the response body. A success code with null data is
        // still treated as an error.
        if (response.code != CozeConfig.SUCCESS_CODE) {
            throw CozeApiException(
                code = response.code,
                message = response.msg.orEmpty()
            )
        }

        return response.data
            ?: throw CozeApiException(
                code = response.code,
                message = "扣子接口未返回对话数据"
            )
    }

    /**
     * Performs a single status lookup and is called once per polling round.
     */
    private suspend fun retrieveChat(
        conversationId: String,
        chatId: String
    ): CozeChatData {
        val response = api.retrieveChat(
            conversationId = conversationId,
            chatId = chatId
        )

        if (response.code != CozeConfig.SUCCESS_CODE) {
            throw CozeApiException(
                code = response.code,
                message = response.msg.orEmpty()
            )
        }

        return response.data
            ?: throw CozeApiException(
                code = response.code,
                message = "扣子接口未返回对话状态"
            )
    }

    /**
     * Unlike the other two calls, null data here yields an empty list instead of an error.
     */
    private suspend fun getMessageList(
        conversationId: String,
        chatId: String
    ): List<CozeChatResultMessage> {
        val response = api.getMessageList(
            conversationId = conversationId,
            chatId = chatId
        )

        if (response.code != CozeConfig.SUCCESS_CODE) {
            throw CozeApiException(
                code = response.code,
                message = response.msg.orEmpty()
            )
        }

        return response.data.orEmpty()
    }

    /**
     * Keeps assistant messages whose type is "answer", null or blank, then joins their content
     * with line breaks. For example, answers "Hi" and " there" plus a user message give "Hi\n
     * there", and a null content adds an empty line.
     */
    fun extractAnswerText(messages: List<CozeChatResultMessage>): String {
        return messages
            .filter {
                it.role == "assistant" &&
                    (it.type == "answer" || it.type.isNullOrBlank())
            }
            .joinToString("\n") { it.content.orEmpty() }
            .trim()
    }
}
