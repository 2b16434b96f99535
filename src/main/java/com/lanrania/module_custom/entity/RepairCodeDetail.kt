/*
 * Bundles a code item with an optional brand, tips and flags.
 */
package com.lanrania.module_custom.entity

data class RepairCodeDetail(
    val item: RepairCodeItem,
    val brand: RepairBrandItem?,
    val tips: List<String>,
    val hasSolution: Boolean,
    val hasReferences: Boolean,
)
