/*
 * Holds a chat's token counts (total, output and input), each nullable.
 */
package com.lanrania.module_custom.entity.coze

data class CozeChatUsage(
    val token_count: Int?,
    val output_count: Int?,
    val input_count: Int?
)
