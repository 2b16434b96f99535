/*
 * Adds bearer auth and JSON headers to every request passing through the chain. header() replaces
 * any existing value instead of appending one. A blank token makes intercept throw before proceed,
 * so the request is never sent.
 */
package com.lanrania.module_custom.api.coze

import okhttp3.Interceptor
import okhttp3.Response

class CozeAuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        if (CozeConfig.API_TOKEN.isBlank()) {
            throw IllegalStateException("AI 服务尚未配置 Token")
        }
        val request = chain.request().newBuilder()
            .header("Authorization", "Bearer ${CozeConfig.API_TOKEN}")
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .build()
        return chain.proceed(request)
    }
}
