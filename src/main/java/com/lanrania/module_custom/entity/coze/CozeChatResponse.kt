package com.lanrania.module_custom.entity.coze

/**
 * 创建聊天响应
 */
data class CozeChatResponse(
    val code: Int,
    val msg: String?,
    val data: CozeChatData?
)
