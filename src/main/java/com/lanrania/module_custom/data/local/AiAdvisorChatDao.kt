/*
 * Room DAO for chat messages, each query scoped to one profileKey except updateMessage, which
 * edits a row by the id that insert returns.
 */
package com.lanrania.module_custom.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface AiAdvisorChatDao {

    @Insert
    suspend fun insert(message: AiAdvisorChatMessageEntity): Long

    /**
     * id breaks ties on equal createdAt, keeping insertion order.
     */
    @Query("SELECT * FROM repair_ai_chat_messages WHERE profileKey = :profileKey ORDER BY createdAt ASC, id ASC")
    suspend fun getAll(profileKey: String): List<AiAdvisorChatMessageEntity>

    @Query("DELETE FROM repair_ai_chat_messages WHERE profileKey = :profileKey")
    suspend fun clearAll(profileKey: String)

    /**
     * Keeps the 100 newest rows of this profile; with 100 or fewer, nothing is deleted.
     */
    @Query(
        """
        DELETE FROM repair_ai_chat_messages
        WHERE profileKey = :profileKey
        AND id NOT IN (
            SELECT id FROM repair_ai_chat_messages
            WHERE profileKey = :profileKey
            ORDER BY createdAt DESC, id DESC
            LIMIT 100
        )
        """,
    )
    suspend fun trimToRecent(profileKey: String)

    @Query("UPDATE repair_ai_chat_messages SET content = :content, conversationId = :conversationId WHERE id = :id")
    suspend fun updateMessage(id: Long, content: String, conversationId: String?)
}
