/*
 * Declares the config endpoint and builds one shared Retrofit client for it, with Gson turning the
 * JSON reply into AdConfigResponse.
 */
package com.lanrania.lib_base.api

import com.lanrania.lib_base.entity.AdConfigResponse
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

interface ContextApi {
    @GET("api/app/config")
    suspend fun getAdConfigs(
        @Query("package_name") packageName: String,
        @Query("channel") channel: String,
        @Query("version_code") versionCode: String,
        @Query("device_id") deviceId: String,
        @Query("type") type: String,
    ): AdConfigResponse
}

object ContextRequestService {
    /**
     * The config server's base URL is the setting adconfig.base_url.
     */
    val apiService: ContextApi by lazy {
        // Built on the first use of apiService, so adconfig.base_url must be set before then;
        // later changes aren't seen, and Retrofit requires the value to end in "/".
        Retrofit.Builder()
            .baseUrl(System.getProperty("adconfig.base_url", "https://app-config.example/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ContextApi::class.java)
    }
}
