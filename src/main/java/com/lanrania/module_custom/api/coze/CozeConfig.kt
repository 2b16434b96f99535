/*
 * Supplies chat settings through getters. The base URL can be overridden by the coze.base_url
 * system property, which is read on each access.
 */
package com.lanrania.module_custom.api.coze

object CozeConfig {
    val BASE_URL: String get() = System.getProperty("coze.base_url", "https://api.coze.cn/v3/")
    const val SUCCESS_CODE = 0
    val API_TOKEN: String
        get() = "YOUR_COZE_API_TOKEN"

    val REPAIR_BOT_ID: String
        get() = "YOUR_REPAIR_BOT_ID"

    val AUTO_REPAIR_BOT_ID: String
        get() = "YOUR_AUTO_REPAIR_BOT_ID"

    const val DEFAULT_USER_ID = "repair_android_user"
}
