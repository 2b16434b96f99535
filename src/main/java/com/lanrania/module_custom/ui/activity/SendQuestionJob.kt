/*
 * Runs one streamed assistant reply for the chat activity. It optionally saves the user's
 * question, streams the answer into the assistant message at the given index, then settles on
 * final or error text and persists it. Callbacks and later steps check isActiveGeneration so a
 * superseded generation cannot overwrite newer state, and finishGenerationState ends both exit
 * paths.
 */
package com.lanrania.module_custom.ui.activity

import com.lanrania.module_custom.data.AiAdvisorContextBuilder
import com.lanrania.module_custom.data.CozeRepository
import java.util.concurrent.CancellationException

internal suspend fun AiAdvisorChatActivity.sendQuestionJob(
    persistUserQuestion: Boolean,
    question: String,
    assistantMessageIndex: Int,
    generationId: Int
) {
    if (persistUserQuestion) {
        val localId = persistMessage(
            content = question,
            isUser = true,
            rawConversationId = conversationId
        )
        // The user's message is assumed to sit directly before the assistant placeholder, so its
        // saved id goes to index minus one.
        updateMessageLocalId(assistantMessageIndex - 1, localId)
    }


    val answerBuilder = StringBuilder()
    // Only cancellation is caught here and wrapped as a failed Result, so it reaches the same
    // cancelled-text handling below.
    val result = try {
        CozeRepository.startChatStreaming(
            content = AiAdvisorContextBuilder.buildPrompt(question),
            botId = botProfile.botId,
            conversationId = conversationId,
            onChatResolved = { streamingConversationId, _ ->
                if (isActiveGeneration(generationId, assistantMessageIndex)) {
                    // Adopting the resolved conversation id during streaming keeps it even if the
                    // stream is later stopped.
                    conversationId = streamingConversationId
                }
            },
            onAnswerDelta = { chunk ->
                if (isActiveGeneration(generationId, assistantMessageIndex)) {
                    answerBuilder.append(chunk)
                    // The whole accumulated text is pushed each time, not the chunk, so the
                    // message always shows the full answer so far.
                    activeAnswerText = answerBuilder.toString()
                    updateAssistantStreamingMessage(
                        index = assistantMessageIndex,
                        content = answerBuilder.toString()
                    )
                }
            }
        )
    } catch (throwable: CancellationException) {
        Result.failure(throwable)
    }

    // A newer generation took over, so only state cleanup runs and no text is written.
    if (!isActiveGeneration(generationId, assistantMessageIndex)) {
        finishGenerationState(generationId, assistantMessageIndex)
        return
    }

    result.getOrNull()?.also { streamResult ->
        conversationId = streamResult.conversationId.ifBlank { conversationId }
        // Streamed text wins, then the result's answerText, then a fixed fallback reply.
        val finalContent = answerBuilder.toString().ifBlank { streamResult.answerText }
            .ifBlank { "我暂时没有得到有效回复，请稍后再试。" }
        updateAssistantStreamingMessage(assistantMessageIndex, finalContent)
        persistOrUpdateAssistantMessage(assistantMessageIndex, finalContent)
    }

    // A failure counts as a cancellation by its type, or when its message contains "cancel" in any
    // case.
    result.exceptionOrNull()?.also { throwable ->
        val cancelled = throwable is CancellationException ||
            throwable.message.orEmpty().contains("cancel", ignoreCase = true)
        // On cancellation keep whatever was streamed so far, ignoring the loading placeholder
        val finalContent = if (cancelled) {
            answerBuilder.toString().ifBlank {
                messages.getOrNull(assistantMessageIndex)?.content
                    ?.takeUnless { it == botProfile.loadingText }
                    .orEmpty()
            }.ifBlank { "已停止生成，你可以继续补充问题。" }
        } else {
            formatErrorMessage(throwable)
        }
        updateAssistantStreamingMessage(assistantMessageIndex, finalContent)
        persistOrUpdateAssistantMessage(assistantMessageIndex, finalContent)
    }

    // Runs after either branch, so generation state is cleared on success and on failure alike.
    finishGenerationState(generationId, assistantMessageIndex)
}
