package com.lanrania.module_custom.entity.coze

/**
 * 错误信息
 */
data class CozeChatError(
    val code: Int?,
    val msg: String?
)
