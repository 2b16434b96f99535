/*
 * Holds one chat message record with its ids, role, type, content and timestamps; every field is
 * nullable.
 */
package com.lanrania.module_custom.entity.coze

data class CozeChatResultMessage(
    val id: String?,
    val conversation_id: String?,
    val bot_id: String?,
    val chat_id: String?,
    val role: String?,
    val type: String?,
    val content: String?,
    val content_type: String?,
    val created_at: Long?,
    val updated_at: Long?
)
