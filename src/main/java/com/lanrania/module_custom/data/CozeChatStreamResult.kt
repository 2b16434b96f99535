/*
 * Holds the conversation id, chat id and answer text gathered from a streamed chat.
 */
package com.lanrania.module_custom.data

data class CozeChatStreamResult(
    val conversationId: String,
    val chatId: String,
    val answerText: String
)
