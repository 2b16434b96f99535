/*
 * Loads a knowledge base of categories and items from a JSON file read through AssetsUtils, and
 * searches it. loadCategories parses the file on the IO dispatcher once and keeps the result in a
 * shared cache, so later calls and every search reuse it. search flattens the items of all
 * categories and filters them by keyword. Parsing skips entries that are not objects, and it
 * returns an empty list when the text or the categories array is missing.
 */
package com.lanrania.module_custom.net

import android.content.Context
import com.lanrania.lib_base.utils.AssetsUtils
import com.lanrania.module_custom.entity.AutoKnowledgeCategory
import com.lanrania.module_custom.entity.AutoKnowledgeItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object AutoKnowledgeRepository {
    private const val KNOWLEDGE_FILE = "汽修知识大全/auto_knowledge.json"

    // Parsed categories, kept after the first load
    private var categoryCache: List<AutoKnowledgeCategory>? = null

    suspend fun loadCategories(context: Context): List<AutoKnowledgeCategory> {
        return withContext(Dispatchers.IO) {
            // Only a null cache triggers a parse, so an empty result is cached as well and is not
            // re-read.
            categoryCache ?: parseCategories(context.applicationContext).also {
                categoryCache = it
            }
        }
    }

    suspend fun search(context: Context, keyword: String): List<AutoKnowledgeItem> {
        return withContext(Dispatchers.IO) {
            // Surrounding spaces are trimmed, and a blank keyword keeps every item; for example, "
            // " lists all.
            val query = keyword.trim()
            loadCategories(context)
                .flatMap { it.items }
                .filter {
                    // Matches ignore case and check the title, the content or the category name
                    // copied onto each item.
                    query.isBlank() ||
                        it.title.contains(query, ignoreCase = true) ||
                        it.content.contains(query, ignoreCase = true) ||
                        it.category.contains(query, ignoreCase = true)
                }
        }
    }

    private fun parseCategories(context: Context): List<AutoKnowledgeCategory> {
        val raw = AssetsUtils.readText(context, KNOWLEDGE_FILE).orEmpty()
        // Missing or empty text yields no categories, while malformed JSON makes the JSONObject
        // constructor throw.
        if (raw.isBlank()) return emptyList()
        val root = JSONObject(raw)
        val categories: JSONArray = root.optJSONArray("categories") ?: return emptyList()
        return (0 until categories.length()).mapNotNull { categoryIndex ->
            val categoryJson = categories.optJSONObject(categoryIndex) ?: return@mapNotNull null
            val categoryName = categoryJson.optString("category")
            val itemsJson = categoryJson.optJSONArray("items")
            val items = mutableListOf<AutoKnowledgeItem>()
            if (itemsJson != null) {
                for (itemIndex in 0 until itemsJson.length()) {
                    // A non-object entry is skipped rather than failing the whole category.
                    val itemJson = itemsJson.optJSONObject(itemIndex) ?: continue
                    items.add(
                        AutoKnowledgeItem(
                            id = itemJson.optInt("id"),
                            category = categoryName,
                            title = itemJson.optString("title"),
                            content = itemJson.optString("content"),
                            image = itemJson.optString("image")
                        )
                    )
                }
            }
            // When "count" is absent, the parsed item total is used; three items with no count
            // give 3.
            AutoKnowledgeCategory(categoryName, categoryJson.optInt("count", items.size), items)
        }
    }
}
