package com.lanrania.module_custom.entity

/**
 * 故障码查询详情
 */
data class AutoObdResult(
    val code: String,
    val zhnote: String,
    val ennote: String,
    val carModel: String,
    val category: String,
    val description: String,
)
