/*
 * Stores and reads AI advisor chat messages in a local database, keeping a separate history for
 * each profile key (default "repair"). Every operation goes through one DAO taken from the shared
 * database instance. Saving a message trims that profile's history right after the insert.
 */
package com.lanrania.module_custom.data

import android.content.Context
import com.lanrania.module_custom.data.local.AiAdvisorChatDao
import com.lanrania.module_custom.data.local.AiAdvisorChatMessageEntity
import com.lanrania.module_custom.data.local.AiAdvisorDatabase

class AiAdvisorChatRepository(
    context: Context,
    private val profileKey: String = "repair"
) {

    private val dao: AiAdvisorChatDao = AiAdvisorDatabase.getInstance(context).aiAdvisorChatDao()

    suspend fun getMessages(): List<AiAdvisorChatMessageEntity> {
        return dao.getAll(profileKey)
    }

    suspend fun clearMessages() {
        dao.clearAll(profileKey)
    }

    suspend fun saveMessage(
        content: String,
        fromUser: Boolean,
        conversationId: String?
    ): Long {
        // The timestamp comes from the wall clock at save time. The value returned is the DAO
        // insert result, captured before the trim runs.
        val saved = dao.insert(
            AiAdvisorChatMessageEntity(
                content = content,
                fromUser = fromUser,
                conversationId = conversationId,
                profileKey = profileKey,
                createdAt = System.currentTimeMillis()
            )
        )
        // Keep only the most recent history for this profile
        dao.trimToRecent(profileKey)
        return saved
    }

    /**
     * Only the content and conversation id are changed. The profile key and timestamp stay as they
     * were.
     */
    suspend fun updateMessage(id: Long, content: String, conversationId: String?) {
        dao.updateMessage(id, content, conversationId)
    }
}
