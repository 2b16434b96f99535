package com.lanrania.module_custom.entity.coze

/**
 * 聊天消息
 */
data class CozeChatMessage(
    val role: String,
    val content: String,
    val content_type: String = "text"
)
