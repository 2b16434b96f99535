/*
 * Runs a keyword search over document sources and shows the hits as document rows, or an error if
 * the search fails.
 */
package com.lanrania.module_custom.ui.activity

import com.lanrania.module_custom.net.RepairSourceRepository

internal suspend fun RepairCenterActivity.searchDocumentsContent(
    cleanKeyword: String,
    token: Int
) {
    runCatching { RepairSourceRepository.search(cleanKeyword) }
        .onSuccess { list ->
            if (isActiveContent(token)) {
                // An empty list still goes to showRows, with a not-found title.
                showRows(list.toDocumentRows(), if (list.isEmpty()) "没有找到“$cleanKeyword”相关资料" else "“$cleanKeyword”资料搜索 · ${list.size} 条")
            }
        }
        .onFailure { error ->
            if (isActiveContent(token)) showError("资料搜索失败", error)
        }
}
