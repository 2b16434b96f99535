package com.lanrania.module_custom.entity

/**
 * 新闻条目
 */
data class AutoNewsItem(
    val id: String,
    val title: String,
    val description: String,
    val source: String,
    val ctime: String,
    val url: String,
    val picUrl: String,
)
