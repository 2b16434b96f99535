/*
 * Describes one list row with required text and action; image, brand, category, code item,
 * document and query default to empty or null.
 */
package com.lanrania.module_custom.entity

data class RepairCenterRow(
    val title: String,
    val subtitle: String,
    val badge: String,
    val image: String = "",
    val action: RepairCenterAction,
    val brand: RepairBrandItem? = null,
    val codeCategory: RepairCodeCategoryItem? = null,
    val codeItem: RepairCodeItem? = null,
    val documentItem: RepairSourceItem? = null,
    val query: String = "",
)
