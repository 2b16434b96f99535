/*
 * Loads a document directory by its item's query and shows it as document rows, titled with the
 * count or an empty notice. Results are dropped unless the token still passes isActiveContent.
 */
package com.lanrania.module_custom.ui.activity

import com.lanrania.module_custom.entity.RepairSourceItem
import com.lanrania.module_custom.net.RepairSourceRepository

internal suspend fun RepairCenterActivity.loadDocumentDirectoryContent(
    item: RepairSourceItem,
    token: Int,
    pushed: Boolean
) {
    runCatching { RepairSourceRepository.loadByQuery(item.query) }
        .onSuccess { list ->
            if (isActiveContent(token)) {
                showRows(list.toDocumentRows(), if (list.isEmpty()) "${item.title}暂无资料" else "${item.title} · ${list.size} 条")
            }
        }
        .onFailure { error ->
            if (isActiveContent(token)) {
                // When the caller pushed a screen for this directory, a failed load pops it so the
                // stack doesn't keep an unloaded level.
                if (pushed) screenStack.removeLastOrNull()
                showError("资料目录打开失败", error)
            }
        }
}
