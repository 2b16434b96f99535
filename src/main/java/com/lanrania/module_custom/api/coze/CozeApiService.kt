/*
 * Builds the CozeApi client lazily, so the base URL and the OkHttp setup are fixed on the first
 * access of api. The auth interceptor is added before the logging one, so logging sees each
 * request after its headers are set. Reads may wait 120 seconds, four times the connect and write
 * limits.
 */
package com.lanrania.module_custom.api.coze

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object CozeApiService {
    val api: CozeApi by lazy {
        Retrofit.Builder()
            .client(createClient())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(CozeConfig.BASE_URL)
            .build()
            .create(CozeApi::class.java)
    }

    private fun createClient(): OkHttpClient {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(CozeAuthInterceptor())
            .addInterceptor(logging)
            .build()
    }
}
