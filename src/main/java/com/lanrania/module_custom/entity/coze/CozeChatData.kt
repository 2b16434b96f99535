/*
 * Carries a chat's status, timing, error and usage, and tells whether the chat has stopped
 * running.
 */
package com.lanrania.module_custom.entity.coze

/**
 * 聊天响应数据
 */
data class CozeChatData(
    val id: String?,
    val conversation_id: String?,
    val bot_id: String?,
    val status: String?,
    val created_at: Long?,
    val completed_at: Long?,
    val last_error: CozeChatError?,
    val usage: CozeChatUsage?
) {
    /**
     * Null or any status other than these four gives false.
     */
    val isFinished: Boolean
        get() = status == "completed" || status == "failed" || status == "canceled" || status == "requires_action"
}
