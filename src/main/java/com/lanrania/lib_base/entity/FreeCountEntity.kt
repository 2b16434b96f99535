package com.lanrania.lib_base.entity

/**
 * 功能点免费次数：name 为 "function" + 功能位置，time 为允许的次数
 */
data class FreeCountEntity(
    val name: String,
    val time: Int,
)
