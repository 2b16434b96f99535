/*
 * Holds one repair brand's display fields, sort keys, category count and top flag.
 */
package com.lanrania.module_custom.entity

data class RepairBrandItem(
    val id: Int,
    val name: String,
    val image: String,
    val firstLetter: String,
    val pinyin: String,
    val categoryCount: Int,
    val isTop: Boolean,
)
