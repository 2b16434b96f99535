/*
 * Runs a chat screen where the user asks an AI bot questions, with the bot's texts, bot id and
 * quick questions taken from a profile key in the launching intent. Saved history loads in
 * initData, and sending is refused until it finishes. Each send bumps a generation counter,
 * appends or replaces a placeholder assistant row, and launches a coroutine job.
 * finishGenerationState resets the shared sending state only for the generation and row it names,
 * so a late finish from a stopped or superseded job is ignored. The in-memory messages list drives
 * the adapter, and changes are saved to the repository in background coroutines.
 */
package com.lanrania.module_custom.ui.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.gyf.immersionbar.ImmersionBar
import com.lanrania.lib_base.SwitchConfigUtils
import com.lanrania.lib_base.activity.BaseActivity
import com.lanrania.module_custom.R
import com.lanrania.module_custom.api.coze.CozeConfig
import com.lanrania.module_custom.data.AiAdvisorChatRepository
import com.lanrania.module_custom.databinding.ActivityAiAdvisorChatBinding
import com.lanrania.module_custom.ui.adapter.AiAdvisorChatAdapter
import com.lanrania.module_custom.ui.adapter.AiAdvisorChatMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The screen state lives in the fields below and is changed only on the main thread through
 * lifecycleScope coroutines and view callbacks.
 */
class AiAdvisorChatActivity : BaseActivity<ActivityAiAdvisorChatBinding>() {

    /**
     * The adapter reports the position of an answer row whose regenerate action was tapped, and
     * that row is rebuilt in place.
     */
    private val chatAdapter = AiAdvisorChatAdapter { position -> regenerateAnswer(position) }
    /**
     * Adapter positions equal indexes here, because renderMessages submits a copy of this list and
     * the single-row updates pass the same index.
     */
    internal val messages = mutableListOf<AiAdvisorChatMessage>()
    private lateinit var chatRepository: AiAdvisorChatRepository
    /**
     * Set in sendQuestion and cleared in finishGenerationState. While it is true, the send button
     * acts as a stop button.
     */
    private var sending = false
    /**
     * Stays false until loadChatHistory completes. sendQuestion and refreshSendState both check
     * it.
     */
    private var historyLoaded = false
    /**
     * Becomes false when the user drags away from the bottom and is reset to true on every send,
     * so a new question always follows the reply.
     */
    private var shouldAutoScrollChat = true
    /**
     * True only while the list is in the DRAGGING state, and used to suppress automatic scrolling
     * under the user's finger.
     */
    private var userTouchingChat = false
    /**
     * Incremented on every send. For example, the first question gets 1 and a regenerate after it
     * gets 2, so a job still holding 1 fails isActiveGeneration.
     */
    private var activeGenerationId = 0
    /**
     * Index of the assistant row being filled, or -1 when idle.
     */
    private var activeAssistantIndex = -1
    /**
     * Answer text received so far for the active generation. stopCurrentResponse keeps it as the
     * final answer, and it is reset to empty on each send and on finish.
     */
    internal var activeAnswerText = ""
    private var activeChatJob: Job? = null
    /**
     * A null value means the next question starts a fresh conversation. It is restored from
     * history and cleared by new-conversation and clear actions.
     */
    internal var conversationId: String? = null

    /**
     * Lazy because the intent is needed. A missing or unknown key falls back to the repair
     * profile.
     */
    internal val botProfile: BotProfile by lazy {
        BotProfile.fromKey(intent.getStringExtra(EXTRA_PROFILE).orEmpty())
    }

    override fun createViewBinding(): ActivityAiAdvisorChatBinding {
        return ActivityAiAdvisorChatBinding.inflate(layoutInflater)
    }

    /**
     * Leaves at once when the AI feature switch is off. Otherwise it binds the profile texts and
     * listeners, and it leaves input disabled until history has loaded.
     */
    override fun initView() {
        if (!SwitchConfigUtils.isAiFeatureVisible()) {
            finish()
            return
        }
        // The window is not resized for the keyboard. setupKeyboardInsets pads the input bar
        // instead.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        ImmersionBar.with(this, false).statusBarDarkFont(true).init()
        binding.tvAiAdvisorTitle.setText(botProfile.title)
        binding.tvAiAdvisorHeader.setText(botProfile.header)
        binding.etAiAdvisorInput.setHint(botProfile.inputHint)
        binding.ivAiAdvisorMode.setImageResource(botProfile.iconRes)
        binding.tvAiAdvisorChecklist.setText(botProfile.checklist)
        binding.tvAiAdvisorInputTip.setText(botProfile.inputTip)
        // The four chips read indexes 0 to 3 of quickQuestions, and both profiles supply exactly
        // four pairs. The first element is the chip label and the second is the question sent.
        binding.chipRepairCode.setText(botProfile.quickQuestions[0].first)
        binding.chipRepairCooling.setText(botProfile.quickQuestions[1].first)
        binding.chipRepairMaterial.setText(botProfile.quickQuestions[2].first)
        binding.chipRepairSafety.setText(botProfile.quickQuestions[3].first)

        binding.btnAiAdvisorBack.setOnClickListener { finish() }
        binding.btnAiAdvisorManage.setOnClickListener { showChatManagement() }
        // No item animator, so the frequent in-place updateMessage calls during streaming do not
        // run change animations.
        binding.rvAiAdvisorChat.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = false }
        binding.rvAiAdvisorChat.adapter = chatAdapter
        binding.rvAiAdvisorChat.itemAnimator = null
        setupChatScrollBehavior()
        setupKeyboardInsets()
        // The same button sends when idle and stops the reply while sending.
        binding.btnAiAdvisorSend.setOnClickListener {
            if (sending) {
                stopCurrentResponse()
            } else {
                sendInputQuestion()
            }
        }
        // The keyboard send action goes through sendInputQuestion, which also stops a running
        // reply.
        binding.etAiAdvisorInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendInputQuestion()
                true
            } else {
                false
            }
        }
        // Each text change re-evaluates whether the send button may be enabled.
        binding.etAiAdvisorInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                refreshSendState()
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })

        binding.chipRepairCode.setOnClickListener { sendQuickQuestion(botProfile.quickQuestions[0].second) }
        binding.chipRepairCooling.setOnClickListener { sendQuickQuestion(botProfile.quickQuestions[1].second) }
        binding.chipRepairMaterial.setOnClickListener { sendQuickQuestion(botProfile.quickQuestions[2].second) }
        binding.chipRepairSafety.setOnClickListener { sendQuickQuestion(botProfile.quickQuestions[3].second) }
        // historyLoaded is still false here, so both the chips and the send button start disabled.
        renderSummary()
        setInputEnabled(false)
    }

    /**
     * The repository is created with the profile key before history is read, because
     * loadChatHistory and every persist call use it.
     */
    override fun initData() {
        chatRepository = AiAdvisorChatRepository(applicationContext, botProfile.profileKey)
        lifecycleScope.launch {
            loadChatHistory()
        }
    }

    /**
     * A failed read shows a toast and continues with an empty list, so the welcome row is seeded
     * just as on a first visit.
     */
    private suspend fun loadChatHistory() {
        val storedMessages = runCatching {
            chatRepository.getMessages()
        }.getOrElse {
            ToastUtils.showShort("聊天记录加载失败，本次仍可继续使用")
            emptyList()
        }
        messages.clear()
        // Stored rows are rebuilt with the current profile title. Actions are hidden for user rows
        // and for rows whose text exactly matches one of the profile's system messages.
        messages.addAll(storedMessages.map { message ->
            AiAdvisorChatMessage(
                content = message.content,
                fromUser = message.fromUser,
                assistantRole = botProfile.title,
                localId = message.id,
                showActions = !message.fromUser && !isSystemAssistantMessage(message.content)
            )
        })
        // A stored new-conversation marker means the next question starts a fresh conversation
        conversationId = storedMessages.lastOrNull { it.conversationId.isNullOrBlank().not() }
            ?.conversationId
            ?.takeIf { it != NEW_CONVERSATION_MARKER }
        // With nothing stored, the welcome row is shown and saved with a null conversation id, so
        // it cannot change the id restored above.
        if (messages.isEmpty()) {
            val welcome = botProfile.welcome
            messages.add(AiAdvisorChatMessage(welcome, false, assistantRole = botProfile.title, showActions = false))
            persistMessage(welcome, false, null)
        }
        // historyLoaded is set only after the list is rendered, and setInputEnabled then enables
        // the input and chips.
        renderMessages(animated = false)
        historyLoaded = true
        setInputEnabled(true)
    }

    private fun renderSummary() {
        binding.tvAiAdvisorSummary.setText(botProfile.summary)
    }

    /**
     * Acts as stop while a reply is running. Otherwise it sends the trimmed input and clears the
     * field.
     */
    private fun sendInputQuestion() {
        if (sending) {
            stopCurrentResponse()
            return
        }
        // The text is trimmed, so input made only of spaces is rejected as blank.
        val question = binding.etAiAdvisorInput.text?.toString().orEmpty().trim()
        if (question.isBlank()) {
            ToastUtils.showShort("先输入想问的问题")
            return
        }
        sendQuestion(question, replaceAnswerIndex = null, persistUserQuestion = true, clearInput = true)
    }

    /**
     * Unlike typed input, a quick question leaves any text in the input field untouched.
     */
    private fun sendQuickQuestion(question: String) {
        sendQuestion(question, replaceAnswerIndex = null, persistUserQuestion = true, clearInput = false)
    }

    /**
     * Finds the nearest user row before the answer. For example, with rows welcome, Q1, A1, Q2, A2
     * and position 4, take(4) ends at Q2. That question is already stored, so it is not saved
     * again.
     */
    private fun regenerateAnswer(answerPosition: Int) {
        if (sending) {
            ToastUtils.showShort("AI 正在回复，请稍等")
            return
        }
        val question = messages
            .take(answerPosition)
            .lastOrNull { it.fromUser }
            ?.content
            .orEmpty()
        if (question.isBlank()) {
            ToastUtils.showShort("未找到可重新生成的问题")
            return
        }
        sendQuestion(question = question, replaceAnswerIndex = answerPosition, persistUserQuestion = false, clearInput = false)
    }

    /**
     * The guards run in order: history loaded, not already sending, bot id configured. State
     * changes only after all of them pass.
     */
    private fun sendQuestion(
        question: String,
        replaceAnswerIndex: Int? = null,
        persistUserQuestion: Boolean = true,
        clearInput: Boolean = false
    ) {
        if (!historyLoaded) {
            ToastUtils.showShort("正在加载聊天记录，请稍等")
            return
        }
        if (sending) {
            ToastUtils.showShort("AI 正在回复，请稍等")
            return
        }
        if (botProfile.botId.isBlank()) {
            ToastUtils.showShort("请先配置 ${botProfile.botIdConfigName}")
            return
        }
        sending = true
        // The new id is captured locally so the launched job and this call refer to the same
        // generation.
        activeGenerationId += 1
        val generationId = activeGenerationId
        shouldAutoScrollChat = true
        setInputEnabled(false)
        if (clearInput) {
            binding.etAiAdvisorInput.setText("")
        }
        // A valid replace index reuses that row as the loading placeholder. Otherwise, including
        // an out-of-range index, a user row and a new placeholder are appended and the
        // placeholder's index is used.
        val assistantIndex = if (replaceAnswerIndex != null && messages.indices.contains(replaceAnswerIndex)) {
            replaceAssistantMessage(replaceAnswerIndex, botProfile.loadingText, loading = true)
            replaceAnswerIndex
        } else {
            addUserMessage(question)
            addAssistantMessage(botProfile.loadingText, loading = true, showActions = true)
            messages.lastIndex
        }
        activeAssistantIndex = assistantIndex
        activeAnswerText = ""

        // The job is kept so stopCurrentResponse can cancel it.
        activeChatJob = lifecycleScope.launch {
            sendQuestionJob(persistUserQuestion, question, assistantIndex, generationId)
        }
    }

    /**
     * The generation id and row are captured before cancelling. The partial answer, or a default
     * notice when it is blank, becomes the row's text and is saved in a separate coroutine that
     * the cancel does not reach.
     */
    private fun stopCurrentResponse() {
        if (!sending) return
        val generationId = activeGenerationId
        val assistantIndex = activeAssistantIndex
        val stoppedAnswer = activeAnswerText.ifBlank {
            "已停止生成，你可以继续补充问题。"
        }
        activeChatJob?.cancel(CancellationException("user stopped generation"))
        updateAssistantStreamingMessage(assistantIndex, stoppedAnswer)
        lifecycleScope.launch {
            persistOrUpdateAssistantMessage(assistantIndex, stoppedAnswer)
        }
        // The captured ids still match here, so the state resets and input is re-enabled right
        // away.
        finishGenerationState(generationId, assistantIndex)
        ToastUtils.showShort("已停止生成")
    }

    /**
     * True only while sending and only for the current generation and assistant row.
     */
    internal fun isActiveGeneration(generationId: Int, assistantIndex: Int): Boolean {
        return sending && generationId == activeGenerationId && assistantIndex == activeAssistantIndex
    }

    /**
     * Does nothing for a stale generation or row, so a finish arriving after a stop or a newer
     * send leaves the current state alone.
     */
    internal fun finishGenerationState(generationId: Int, assistantIndex: Int) {
        if (generationId != activeGenerationId || assistantIndex != activeAssistantIndex) return
        sending = false
        activeChatJob = null
        activeAssistantIndex = -1
        activeAnswerText = ""
        setInputEnabled(true)
        refreshSendState()
    }

    /**
     * The chips follow enabled and dim to 0.45 alpha when disabled. The send button is refreshed
     * last.
     */
    private fun setInputEnabled(enabled: Boolean) {
        binding.etAiAdvisorInput.isEnabled = historyLoaded
        binding.chipRepairCode.isEnabled = enabled
        binding.chipRepairCooling.isEnabled = enabled
        binding.chipRepairMaterial.isEnabled = enabled
        binding.chipRepairSafety.isEnabled = enabled
        val alpha = if (enabled) 1f else 0.45f
        binding.chipRepairCode.alpha = alpha
        binding.chipRepairCooling.alpha = alpha
        binding.chipRepairMaterial.alpha = alpha
        binding.chipRepairSafety.alpha = alpha
        refreshSendState()
    }

    /**
     * While sending, the button stays enabled, selected and labelled stop. When idle, it is
     * enabled only after history has loaded and the trimmed input is not empty.
     */
    private fun refreshSendState() {
        val hasInput = !sending && historyLoaded && binding.etAiAdvisorInput.text?.toString().orEmpty().trim().isNotEmpty()
        binding.btnAiAdvisorSend.isEnabled = sending || hasInput
        binding.btnAiAdvisorSend.alpha = if (sending || hasInput) 1f else 0.45f
        binding.btnAiAdvisorSend.isSelected = sending
        binding.btnAiAdvisorSend.text = if (sending) "停止" else "发送"
    }

    /**
     * Management is blocked during a reply, so history cannot change under a running generation.
     */
    private fun showChatManagement() {
        if (sending) {
            ToastUtils.showShort("请等待当前回复完成")
            return
        }
        val dialog = createAdvisorDialog(R.layout.dialog_ai_advisor_management)
        dialog.findViewById<View>(R.id.btnAiAdvisorNewConversation).setOnClickListener {
            dialog.dismiss()
            startNewConversation()
        }
        dialog.findViewById<View>(R.id.btnAiAdvisorClearHistory).setOnClickListener {
            dialog.dismiss()
            confirmClearHistory()
        }
        dialog.findViewById<View>(R.id.btnAiAdvisorManageCancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Clears the id in memory and saves the notice with the marker, so a later reload also
     * restores a null id.
     */
    private fun startNewConversation() {
        conversationId = null
        val message = botProfile.newConversationMessage
        addAssistantMessage(message, loading = false, showActions = false)
        lifecycleScope.launch {
            persistMessage(message, false, NEW_CONVERSATION_MARKER)
        }
    }

    private fun confirmClearHistory() {
        val dialog = createAdvisorDialog(R.layout.dialog_ai_advisor_clear_history)
        dialog.findViewById<View>(R.id.btnAiAdvisorClearCancel).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.btnAiAdvisorConfirmClear).setOnClickListener {
            dialog.dismiss()
            clearChatHistory()
        }
        dialog.show()
    }

    /**
     * Builds a full-width panel at the bottom of the screen with a transparent window background
     * and 0.42 dim. Gravity and size are applied in the show listener.
     */
    private fun createAdvisorDialog(layoutRes: Int): Dialog {
        return Dialog(this).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(LayoutInflater.from(this@AiAdvisorChatActivity).inflate(layoutRes, null))
            setCanceledOnTouchOutside(true)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setDimAmount(0.42f)
            window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setOnShowListener {
                window?.setGravity(Gravity.BOTTOM)
                window?.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
            }
        }
    }

    /**
     * On failure, the in-memory list and conversation id are left unchanged. On success, the list
     * is replaced by the clear notice, which is saved without an id.
     */
    private fun clearChatHistory() {
        lifecycleScope.launch {
            runCatching {
                chatRepository.clearMessages()
            }.onFailure {
                ToastUtils.showShort("清空失败，请稍后重试")
                return@launch
            }
            conversationId = null
            messages.clear()
            val welcome = botProfile.clearHistoryMessage
            messages.add(AiAdvisorChatMessage(welcome, false, assistantRole = botProfile.title, showActions = false))
            persistMessage(welcome, false, null)
            renderMessages(animated = false)
        }
    }

    /**
     * Returns the saved row id, or null when saving throws. The failure is swallowed.
     */
    internal suspend fun persistMessage(content: String, isUser: Boolean, rawConversationId: String?): Long? {
        return runCatching {
            chatRepository.saveMessage(
                content = content,
                fromUser = isUser,
                conversationId = rawConversationId
            )
        }.getOrNull()
    }

    /**
     * A row with no local id is inserted and its new id written back, so a later update targets
     * the same stored row. A row that has an id is updated with the current conversation id. An
     * out-of-range index is ignored.
     */
    internal suspend fun persistOrUpdateAssistantMessage(index: Int, content: String) {
        if (index !in messages.indices) return
        val localId = messages[index].localId
        if (localId == null) {
            val newLocalId = persistMessage(content, false, conversationId)
            updateMessageLocalId(index, newLocalId)
            return
        }
        runCatching {
            chatRepository.updateMessage(localId, content, conversationId)
        }
    }

    /**
     * Bottom padding is the initial padding plus the keyboard height when the keyboard shows,
     * otherwise the navigation bar height. For example, initial 12, bar 48 and keyboard 800 give
     * 60 without the keyboard and 812 with it.
     */
    private fun setupKeyboardInsets() {
        val initialInputPaddingBottom = binding.layoutAiAdvisorInputBar.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.layoutAiAdvisorRoot) { _, insets ->
            val navigationBarBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val keyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            val bottomInset = if (keyboardVisible) imeBottom else navigationBarBottom

            binding.layoutAiAdvisorInputBar.setPadding(
                binding.layoutAiAdvisorInputBar.paddingLeft,
                binding.layoutAiAdvisorInputBar.paddingTop,
                binding.layoutAiAdvisorInputBar.paddingRight,
                initialInputPaddingBottom + bottomInset
            )

            if (keyboardVisible) {
                // The scroll is not forced, so opening the keyboard does not pull the list down
                // while the user has scrolled away.
                binding.rvAiAdvisorChat.post { scrollToLatestMessage(animated = false, force = false) }
            }
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Requests a first insets pass so the padding is correct before any inset change happens.
        ViewCompat.requestApplyInsets(binding.layoutAiAdvisorRoot)
    }

    /**
     * Follow mode is re-evaluated only from the user's own drags, so programmatic scrolls do not
     * turn it off.
     */
    private fun setupChatScrollBehavior() {
        binding.rvAiAdvisorChat.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (userTouchingChat) {
                    shouldAutoScrollChat = isChatAtBottom()
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                userTouchingChat = newState == RecyclerView.SCROLL_STATE_DRAGGING
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    shouldAutoScrollChat = isChatAtBottom()
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    shouldAutoScrollChat = isChatAtBottom()
                }
            }
        })
    }

    /**
     * The new row is appended and the whole list is resubmitted.
     */
    private fun addUserMessage(content: String) {
        messages += AiAdvisorChatMessage(content, true, assistantRole = botProfile.title)
        renderMessages(animated = true)
    }

    /**
     * When the caller passes no value, actions are shown only for finished rows.
     */
    private fun addAssistantMessage(content: String, loading: Boolean = false, showActions: Boolean = !loading) {
        messages += AiAdvisorChatMessage(
            content = content,
            fromUser = false,
            loading = loading,
            assistantRole = botProfile.title,
            showActions = showActions
        )
        renderMessages(animated = true)
    }

    /**
     * Keeps the old row's local id and action flag, so a regenerated answer updates the same
     * stored row. It then forces a jump to the last row.
     */
    private fun replaceAssistantMessage(index: Int, content: String, loading: Boolean) {
        if (index !in messages.indices) return
        val oldMessage = messages[index]
        messages[index] = AiAdvisorChatMessage(
            content = content,
            fromUser = false,
            loading = loading,
            assistantRole = botProfile.title,
            localId = oldMessage.localId,
            showActions = oldMessage.showActions
        )
        chatAdapter.updateMessage(index, messages[index])
        scrollToLatestMessage(animated = false, force = true)
    }

    /**
     * Rebuilt rows drop the loading flag. Whether to keep the bottom is decided before the update,
     * because longer text would otherwise make the list appear not at the bottom.
     */
    internal fun updateAssistantStreamingMessage(index: Int, content: String) {
        if (index !in messages.indices) return
        val shouldKeepBottom = shouldAutoScrollChat && !userTouchingChat && isChatAtBottom()
        val oldMessage = messages[index]
        messages[index] = AiAdvisorChatMessage(
            content = content,
            fromUser = false,
            assistantRole = botProfile.title,
            localId = oldMessage.localId,
            showActions = oldMessage.showActions
        )
        chatAdapter.updateMessage(index, messages[index])
        if (shouldKeepBottom) {
            scrollToLatestMessage(animated = false, force = true)
        }
    }

    /**
     * A null id, as returned by a failed save, leaves the row unchanged.
     */
    internal fun updateMessageLocalId(index: Int, localId: Long?) {
        if (index !in messages.indices || localId == null) return
        val oldMessage = messages[index]
        messages[index] = oldMessage.copy(localId = localId)
        chatAdapter.updateMessage(index, messages[index])
    }

    /**
     * The header stays visible only while at most one row exists, such as the lone welcome
     * message. A copy of the list is submitted, so later edits here are not seen until the next
     * submit.
     */
    private fun renderMessages(animated: Boolean = true) {
        binding.layoutAiAdvisorHeader.isVisible = messages.size <= 1
        chatAdapter.submitList(messages.toList())
        scrollToLatestMessage(animated = animated, force = false)
    }

    /**
     * Without force, the scroll is skipped while the user drags or has scrolled away. It is posted
     * so it runs after pending layout, and it always targets the last row.
     */
    private fun scrollToLatestMessage(animated: Boolean = true, force: Boolean = false) {
        if (!force && userTouchingChat) return
        if (!force && !shouldAutoScrollChat) return
        binding.rvAiAdvisorChat.post {
            if (messages.isEmpty()) return@post
            val target = messages.lastIndex
            if (animated) {
                binding.rvAiAdvisorChat.smoothScrollToPosition(target)
            } else {
                binding.rvAiAdvisorChat.scrollToPosition(target)
            }
        }
    }

    /**
     * The list is at the bottom when it cannot scroll further down.
     */
    private fun isChatAtBottom(): Boolean {
        return !binding.rvAiAdvisorChat.canScrollVertically(1)
    }

    /**
     * Matches by exact text, so a system message edited in a profile no longer matches rows saved
     * before the edit.
     */
    private fun isSystemAssistantMessage(content: String): Boolean {
        return content == botProfile.welcome ||
            content == botProfile.newConversationMessage ||
            content == botProfile.clearHistoryMessage
    }

    /**
     * The error message is checked by substring in order and the first match wins. A token error
     * takes precedence over an id or timeout error.
     */
    internal fun formatErrorMessage(error: Throwable): String {
        val message = error.message.orEmpty()
        return when {
            message.contains("Token", ignoreCase = true) -> {
                "AI 服务 Token 尚未配置，请先在本地配置 COZE_API_TOKEN。"
            }
            message.contains("智能体 ID", ignoreCase = true) -> {
                "AI 智能体 ID 尚未配置，请先配置 ${botProfile.botIdConfigName}。"
            }
            message.contains("timeout", ignoreCase = true) || message.contains("timed out", ignoreCase = true) -> {
                "AI 响应超时了，可以稍后再问我一次。"
            }
            else -> {
                if (message.isBlank()) {
                    "AI 维修助手暂时不可用，请稍后再试。"
                } else {
                    "AI 维修助手暂时不可用，请检查网络或智能体配置后重试。"
                }
            }
        }
    }

    /**
     * Holds every text, bot id and quick question that differs between the two chat modes.
     */
    internal data class BotProfile(
        val profileKey: String,
        val title: String,
        val header: String,
        val inputHint: String,
        val welcome: String,
        val summary: String,
        val newConversationMessage: String,
        val clearHistoryMessage: String,
        val botId: String,
        val botIdConfigName: String,
        val iconRes: Int,
        val checklist: String,
        val inputTip: String,
        val loadingText: String,
        val quickQuestions: List<Pair<String, String>>
    ) {
        companion object {
            /**
             * Only the auto-repair key selects that profile, and every other value gets the repair
             * profile.
             */
            fun fromKey(profileKey: String): BotProfile {
                return when (profileKey) {
                    PROFILE_AUTO_REPAIR -> autoRepair()
                    else -> repair()
                }
            }

            fun repair(): BotProfile = BotProfile(
                profileKey = PROFILE_REPAIR,
                title = "AI 维修助手",
                header = "围绕故障码、故障现象和维修资料提问",
                inputHint = "输入品牌、型号、故障码或故障现象",
                welcome = "你好，我是 AI 维修助手。你可以告诉我家电品牌、设备类型、型号、故障码或现场现象，我会帮你梳理可能原因和排查步骤。",
                summary = "可辅助分析故障码含义、排查路径、资料检索关键词和安全注意事项",
                newConversationMessage = "已开始新对话。请告诉我新的品牌、型号、设备品类、故障码或故障现象。",
                clearHistoryMessage = "聊天记录已清空。你可以重新输入品牌、型号、故障码或故障现象开始咨询。",
                botId = CozeConfig.REPAIR_BOT_ID,
                botIdConfigName = "COZE_REPAIR_BOT_ID",
                iconRes = R.drawable.ic_ai_advisor,
                checklist = "建议补充：品牌 / 家电品类 / 型号 / 故障码 / 故障现象 / 已排查步骤",
                inputTip = "提问越具体，排查越可执行，例如：格力空调 E6，外机不启动，电压正常。",
                loadingText = "正在分析故障含义、排查步骤和安全注意事项...",
                quickQuestions = listOf(
                    "故障码怎么查" to "查家电故障码时，我应该提供哪些信息才能更准确？",
                    "空调不制冷" to "空调不制冷，一般应该按什么顺序排查？",
                    "资料关键词" to "查维修手册或电路图时，应该怎么组织品牌、型号和关键词？",
                    "安全提醒" to "家电维修中哪些情况必须停止自修并找持证维修人员？"
                )
            )

            private fun autoRepair(): BotProfile = BotProfile(
                profileKey = PROFILE_AUTO_REPAIR,
                title = "汽修 AI 助手",
                header = "围绕 OBD、车型系统和维修方案提问",
                inputHint = "输入车型、年款、OBD码或故障现象",
                welcome = "你好，我是汽修 AI 助手。你可以告诉我车型、年款、发动机/变速箱信息、OBD 故障码、仪表提示或现场现象，我会帮你梳理可能原因、检查顺序和安全注意事项。",
                summary = "可辅助分析 OBD 含义、系统排查顺序、维修沟通话术和安全风险",
                newConversationMessage = "已开始新的汽修对话。请告诉我车型、年款、OBD 故障码或故障现象。",
                clearHistoryMessage = "汽修聊天记录已清空。你可以重新输入车型、年款、故障码或现场现象开始咨询。",
                botId = CozeConfig.AUTO_REPAIR_BOT_ID,
                botIdConfigName = "COZE_AUTO_REPAIR_BOT_ID",
                iconRes = R.drawable.ic_repair_wrench,
                checklist = "建议补充：品牌车型 / 年款 / 里程 / 发动机或变速箱型号 / OBD码 / 冻结帧 / 已检查项目",
                inputTip = "提问越具体，建议越能落到检查动作，例如：卡罗拉 2018，P0420，油耗升高，三元前后氧传感器波形异常。",
                loadingText = "正在分析 OBD 含义、相关系统、检查顺序和安全注意事项...",
                quickQuestions = listOf(
                    "OBD 怎么问" to "咨询 OBD 故障码时，我应该提供哪些车辆信息和冻结帧数据？",
                    "P0420 排查" to "P0420 催化系统效率低，一般应该按什么顺序排查？",
                    "空调不制冷" to "汽车空调不制冷，低压和高压都应该怎么判断？",
                    "安全提醒" to "汽车维修中哪些情况必须停止自修并交给专业维修人员？"
                )
            )
        }
    }

    /**
     * The profile key travels as an intent extra and is read once by botProfile.
     */
    companion object {
        private const val EXTRA_PROFILE = "profile"
        private const val NEW_CONVERSATION_MARKER = "__new_ai_advisor_conversation__"
        const val PROFILE_REPAIR = "repair"
        const val PROFILE_AUTO_REPAIR = "auto_repair"

        /**
         * Opens the repair profile.
         */
        fun start(activity: Activity) {
            start(activity, PROFILE_REPAIR)
        }

        fun start(activity: Activity, profile: String) {
            val intent = Intent(activity, AiAdvisorChatActivity::class.java).apply {
                putExtra(EXTRA_PROFILE, profile)
            }
            activity.startActivity(intent)
        }
    }
}
