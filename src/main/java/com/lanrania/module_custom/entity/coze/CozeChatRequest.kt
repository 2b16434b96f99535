package com.lanrania.module_custom.entity.coze

/**
 * 创建聊天请求
 */
data class CozeChatRequest(
    val bot_id: String,
    val user_id: String,
    val stream: Boolean = false,
    val auto_save_history: Boolean = true,
    val additional_messages: List<CozeChatMessage>
)
