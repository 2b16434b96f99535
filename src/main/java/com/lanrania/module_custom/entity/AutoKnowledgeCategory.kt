package com.lanrania.module_custom.entity

/**
 * 知识库分类
 */
data class AutoKnowledgeCategory(
    val name: String,
    val count: Int,
    val items: List<AutoKnowledgeItem>,
)
