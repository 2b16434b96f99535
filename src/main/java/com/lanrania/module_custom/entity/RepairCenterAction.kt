/*
 * Lists the kinds of action a RepairCenterRow can carry.
 */
package com.lanrania.module_custom.entity

enum class RepairCenterAction {
    CODE_BRAND,
    CODE_CATEGORY,
    CODE_ITEM,
    CODE_RELATED_QUERY,
    DOCUMENT_ITEM,
    STATIC_HINT,
}
