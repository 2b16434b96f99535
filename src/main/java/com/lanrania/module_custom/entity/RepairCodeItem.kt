/*
 * Holds one code entry's texts, brand and category ids, and VIP flag.
 */
package com.lanrania.module_custom.entity

data class RepairCodeItem(
    val id: Int,
    val code: String,
    val device: String,
    val detailName: String,
    val content: String,
    val solution: String,
    val references: String,
    val brandId: Int,
    val categoryId: Int,
    val isVip: Boolean,
) {
    /**
     * A blank or whitespace-only code falls back to a fixed label.
     */
    val title: String
        get() = code.ifBlank { "故障码" }
}
