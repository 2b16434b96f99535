/*
 * Holds one repair-source entry and derives a display type label from its directory flag and file
 * extension.
 */
package com.lanrania.module_custom.entity

data class RepairSourceItem(
    val id: Int,
    val title: String,
    val cover: String,
    val link: String,
    val query: String,
    val fileExt: String,
    val isDirectory: Boolean,
    val isVip: Boolean
) {
    val typeLabel: String
        get() = when {
            isDirectory -> "目录"
            // Example: ".pdf" becomes "PDF"; a directory gets its own label whatever its
            // extension.
            fileExt.isNotBlank() -> fileExt.removePrefix(".").uppercase()
            else -> "资料"
        }
}
