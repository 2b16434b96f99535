/*
 * Caches the results of RepairCodeClient calls in four in-process maps, one each for brands, brand
 * categories, code queries and details. Each loader checks its map first and only calls the client
 * on a miss, storing whatever it returns. A client failure propagates and stores nothing. The
 * shown code never clears any map.
 */
package com.lanrania.module_custom.net

import com.lanrania.module_custom.entity.RepairBrandItem
import com.lanrania.module_custom.entity.RepairCodeCategoryItem
import com.lanrania.module_custom.entity.RepairCodeDetail
import com.lanrania.module_custom.entity.RepairCodeItem

object RepairCodeRepository {
    private val brandCache = mutableMapOf<String, List<RepairBrandItem>>()
    private val categoryCache = mutableMapOf<Int, List<RepairCodeCategoryItem>>()
    private val codeCache = mutableMapOf<String, List<RepairCodeItem>>()
    private val detailCache = mutableMapOf<Int, RepairCodeDetail>()

    suspend fun loadBrands(): List<RepairBrandItem> {
        // The full brand list is kept under the single fixed key "all".
        brandCache["all"]?.let { return it }
        return RepairCodeClient.loadBrands().also { brandCache["all"] = it }
    }

    suspend fun searchBrands(keyword: String): List<RepairBrandItem> {
        val key = keyword.trim()
        // A blank or whitespace-only keyword returns the whole list unfiltered.
        if (key.isBlank()) return loadBrands()
        // Name and pinyin match on a case-insensitive substring, but firstLetter must equal the
        // whole keyword, so "b" matches a brand whose firstLetter is "B" while "ba" does not match
        // on that field.
        return loadBrands().filter {
            it.name.contains(key, ignoreCase = true) ||
                it.pinyin.contains(key, ignoreCase = true) ||
                it.firstLetter.equals(key, ignoreCase = true)
        }
    }

    suspend fun loadBrandCategories(brandId: Int): List<RepairCodeCategoryItem> {
        categoryCache[brandId]?.let { return it }
        return RepairCodeClient.loadBrandCategories(brandId).also { categoryCache[brandId] = it }
    }

    suspend fun loadCodes(
        brandId: Int = 0,
        categoryId: Int = 0,
        keyword: String = ""
    ): List<RepairCodeItem> {
        // Arguments 3, 0 and " abc " give the key "3-0-abc", so keywords that differ only in
        // surrounding spaces share one entry.
        val key = "$brandId-$categoryId-${keyword.trim()}"
        codeCache[key]?.let { return it }
        return RepairCodeClient.loadCodes(
            brandId = brandId,
            categoryId = categoryId,
            keyword = keyword
        ).also { codeCache[key] = it }
    }

    suspend fun loadDetail(id: Int): RepairCodeDetail {
        // Details are cached per id, so each id is fetched from the client at most once unless
        // calls overlap.
        detailCache[id]?.let { return it }
        return RepairCodeClient.loadDetail(id).also { detailCache[id] = it }
    }
}
