/*
 * Pairs a code category's numeric id with its display name.
 */
package com.lanrania.module_custom.entity

data class RepairCodeCategoryItem(
    val id: Int,
    val name: String,
)
