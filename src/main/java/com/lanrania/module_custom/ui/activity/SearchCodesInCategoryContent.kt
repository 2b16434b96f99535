/*
 * Searches one brand's category for a keyword and shows the matching codes as rows. The title
 * shows the result count, or says nothing matched when the list is empty.
 */
package com.lanrania.module_custom.ui.activity

import com.lanrania.module_custom.entity.RepairBrandItem
import com.lanrania.module_custom.entity.RepairCodeCategoryItem
import com.lanrania.module_custom.net.RepairCodeRepository

internal suspend fun RepairCenterActivity.searchCodesInCategoryContent(
    brand: RepairBrandItem,
    category: RepairCodeCategoryItem,
    keyword: String,
    token: Int
) {
    runCatching { RepairCodeRepository.loadCodes(brand.id, category.id, keyword) }
        .onSuccess { list ->
            if (isActiveContent(token)) {
                showRows(
                    list.toRows(),
                    if (list.isEmpty()) "当前品类没有找到“$keyword”" else "${category.name} · ${list.size} 条结果"
                )
            }
        }
        .onFailure { error ->
            if (isActiveContent(token)) showError("当前品类搜索失败", error)
        }
}
