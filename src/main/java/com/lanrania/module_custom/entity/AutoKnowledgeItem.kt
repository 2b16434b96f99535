package com.lanrania.module_custom.entity

/**
 * 知识库条目
 *
 * @param id 唯一标识
 * @param category 所属分类名称
 * @param title 标题
 * @param content 正文内容
 * @param image 图片
 */
data class AutoKnowledgeItem(
    val id: Int,
    val category: String,
    val title: String,
    val content: String,
    val image: String,
)
