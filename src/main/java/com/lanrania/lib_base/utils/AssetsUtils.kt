package com.lanrania.lib_base.utils

import android.content.Context

object AssetsUtils {
    /**
     * The asset's UTF-8 text, or null when it can't be read.
     */
    fun readText(context: Context, path: String): String? {
        return runCatching {
            context.assets.open(path).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrNull()
    }
}
