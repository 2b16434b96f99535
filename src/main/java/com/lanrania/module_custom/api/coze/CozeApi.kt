/*
 * Declares Retrofit endpoints resolved against the base URL set in CozeApiService. startChat posts
 * a chat request and parses the reply, and startChatStream posts the same request but hands back
 * the raw body. retrieveChat and getMessageList look up a chat by conversation id and chat id.
 */
package com.lanrania.module_custom.api.coze

import com.lanrania.module_custom.entity.coze.CozeChatRequest
import com.lanrania.module_custom.entity.coze.CozeChatResponse
import com.lanrania.module_custom.entity.coze.CozeMessageListResponse
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming

interface CozeApi {

    @POST("chat")
    suspend fun startChat(
        @Body body: CozeChatRequest,
        @Query("conversation_id") conversationId: String? = null
    ): CozeChatResponse

    @POST("chat")
    @Streaming
    suspend fun startChatStream(
        @Body body: CozeChatRequest,
        @Query("conversation_id") conversationId: String? = null
    ): Response<ResponseBody>

    @GET("chat/retrieve")
    suspend fun retrieveChat(
        @Query("conversation_id") conversationId: String,
        @Query("chat_id") chatId: String
    ): CozeChatResponse

    @GET("chat/message/list")
    suspend fun getMessageList(
        @Query("conversation_id") conversationId: String,
        @Query("chat_id") chatId: String
    ): CozeMessageListResponse
}
