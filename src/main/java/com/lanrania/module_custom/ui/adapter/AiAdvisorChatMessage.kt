/*
 * Holds one chat entry, and its loading and showActions flags decide how the adapter renders it.
 */
package com.lanrania.module_custom.ui.adapter

data class AiAdvisorChatMessage(
    val content: String,
    val fromUser: Boolean,
    val loading: Boolean = false,
    val assistantRole: String = "AI 维修助手",
    val localId: Long? = null,
    val showActions: Boolean = true
)
