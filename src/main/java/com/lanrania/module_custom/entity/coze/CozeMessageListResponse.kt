/*
 * Wraps a message list reply: an integer code, optional text and nullable messages.
 */
package com.lanrania.module_custom.entity.coze

data class CozeMessageListResponse(
    val code: Int,
    val msg: String?,
    val data: List<CozeChatResultMessage>?
)
