/*
 * Pairs a chat's data with its result messages. answerText is not stored: each read delegates
 * extraction to CozeRepository.
 */
package com.lanrania.module_custom.data

import com.lanrania.module_custom.entity.coze.CozeChatData
import com.lanrania.module_custom.entity.coze.CozeChatResultMessage

data class CozeChatRunResult(
    val chat: CozeChatData,
    val messages: List<CozeChatResultMessage>
) {
    val answerText: String
        get() = CozeRepository.extractAnswerText(messages)
}
