/*
 * Room row for one chat message; an id of 0 is replaced by a generated one on insert, and
 * profileKey defaults to "repair".
 */
package com.lanrania.module_custom.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "repair_ai_chat_messages")
data class AiAdvisorChatMessageEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val content: String,
    val fromUser: Boolean,
    val conversationId: String?,
    val profileKey: String = "repair",
    val createdAt: Long,
)
