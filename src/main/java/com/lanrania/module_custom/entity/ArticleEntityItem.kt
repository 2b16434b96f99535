package com.lanrania.module_custom.entity

/**
 * 传给资料详情页的文章：type 为封面/类型，url 为 PDF 或网页链接
 */
data class ArticleEntityItem(
    val type: String,
    val title: String,
    val url: String,
)
