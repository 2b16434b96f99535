/*
 * Builds a three-mode screen for fault-code lookup, news and repair knowledge, and draws every
 * state by hand into one content container. Tab clicks, the search button, the keyboard action and
 * retry all lead to a per-mode loader. Each loader takes a new contentToken, stores itself in
 * lastAction, shows a loading card and starts a coroutine on lifecycleScope. When the coroutine
 * finishes, its result is drawn only if isActiveContent still matches that token and mode, so late
 * responses are dropped. Knowledge categories are cached in a field after a current load, and all
 * cards are built with shared text, badge and dp helpers before addCard appends them.
 */
package com.lanrania.module_custom.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.GsonUtils
import com.bumptech.glide.Glide
import com.lanrania.lib_base.SwitchConfigUtils
import com.lanrania.lib_base.fragment.BaseFragment
import com.lanrania.module_custom.R
import com.lanrania.module_custom.ad.AdSimpleUtils
import com.lanrania.module_custom.databinding.FragmentAutomobileLayoutBinding
import com.lanrania.module_custom.entity.ArticleEntityItem
import com.lanrania.module_custom.entity.AutoKnowledgeCategory
import com.lanrania.module_custom.entity.AutoKnowledgeItem
import com.lanrania.module_custom.entity.AutoNewsItem
import com.lanrania.module_custom.entity.AutoObdResult
import com.lanrania.module_custom.net.AutoKnowledgeRepository
import com.lanrania.module_custom.net.TianApiClient
import com.lanrania.module_custom.ui.activity.AiAdvisorChatActivity
import com.lanrania.module_custom.ui.activity.ArticleDetailsActivity
import kotlinx.coroutines.launch

class AutomobileFragment : BaseFragment<FragmentAutomobileLayoutBinding>() {

    /**
     * Decides which loader runs and which finished results isActiveContent accepts.
     */
    private enum class AutoMode {
        OBD,
        NEWS,
        KNOWLEDGE
    }

    /**
     * Starts as KNOWLEDGE to match initData. Because switchMode returns early for the current
     * mode, tapping the knowledge tab first does nothing.
     */
    private var currentMode = AutoMode.KNOWLEDGE
    /**
     * The retry button replays this lambda. Loaders set it before they start work, so a retry
     * repeats the same normalized input.
     */
    private var lastAction: (() -> Unit)? = null
    /**
     * A generation counter. Each request captures the value it raised and compares it on
     * completion. For example, loadNews takes 5, a search raises it to 6, and the first response
     * sees 6 ≠ 5 and is dropped.
     */
    private var contentToken = 0
    /**
     * With isLoadingKnowledge, this stops renderKnowledgeHome from starting a second category load
     * for the same token. Only the load whose token still matches may clear the flag.
     */
    private var knowledgeLoadingToken = 0
    private var isLoadingKnowledge = false
    /**
     * Filled only by a load that is still current. While it is empty, renderKnowledgeHome loads
     * instead of drawing.
     */
    private var knowledgeCategories: List<AutoKnowledgeCategory> = emptyList()

    override fun createViewBinding(): FragmentAutomobileLayoutBinding {
        return FragmentAutomobileLayoutBinding.inflate(layoutInflater)
    }

    override fun initView(rootView: View) {
        binding.tabAutoObd.setOnClickListener { switchMode(AutoMode.OBD) }
        binding.tabAutoNews.setOnClickListener { switchMode(AutoMode.NEWS) }
        binding.tabAutoKnowledge.setOnClickListener { switchMode(AutoMode.KNOWLEDGE) }
        // The AI chat opens only from the callback passed to AdSimpleUtils.checkShowPay. That
        // helper decides whether and when the callback runs.
        binding.autoAiEntry.setOnClickListener {
            AdSimpleUtils.checkShowPay(requireActivity(), 1) {
                AiAdvisorChatActivity.start(requireActivity(), AiAdvisorChatActivity.PROFILE_AUTO_REPAIR)
            }
        }
        binding.btnAutoSearch.setOnClickListener { searchCurrentMode() }
        // Does nothing while lastAction is null. Only showError makes this button visible.
        binding.btnAutoRetry.setOnClickListener { lastAction?.invoke() }
        // A search starts on the IME search action or on an Enter key-up. Returning true marks the
        // event as handled.
        binding.etAutoKeyword.setOnEditorActionListener { _, actionId, event ->
            val triggerSearch = actionId == EditorInfo.IME_ACTION_SEARCH ||
                    (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP)
            // A key counts on its key-up. Its key-down is consumed, as the view passes on the
            // key-up only then; newer systems send both with the search action.
            if (event?.action == KeyEvent.ACTION_DOWN) {
                true
            } else if (triggerSearch) {
                searchCurrentMode()
                true
            } else {
                false
            }
        }
        // Sets tab colours, hint and banner for the starting mode before any content exists.
        updateTabs()
        updateAiEntryVisibility()
    }

    override fun initData() {
        // Calls the knowledge loader directly. switchMode would return early because currentMode
        // already starts as KNOWLEDGE.
        renderKnowledgeHome()
    }

    override fun onResume() {
        super.onResume()
        // Checked again on every resume, so a changed answer from SwitchConfigUtils shows up when
        // the user returns to this screen.
        updateAiEntryVisibility()
    }

    private fun updateAiEntryVisibility() {
        binding.autoAiEntry.visibility = if (SwitchConfigUtils.isAiFeatureVisible()) View.VISIBLE else View.GONE
    }

    /**
     * currentMode must change before the loader runs, because the loader's results are checked
     * against it. The token bump drops any request still running for the old mode.
     */
    private fun switchMode(mode: AutoMode) {
        if (currentMode == mode) return
        currentMode = mode
        contentToken++
        binding.etAutoKeyword.text?.clear()
        hideKeyboard()
        updateTabs()
        when (mode) {
            AutoMode.OBD -> renderObdHome()
            AutoMode.NEWS -> loadNews()
            AutoMode.KNOWLEDGE -> renderKnowledgeHome()
        }
    }

    private fun updateTabs() {
        // Pairs each tab with its mode, so exactly one tab gets the active background and white
        // text.
        listOf(
            binding.tabAutoObd to AutoMode.OBD,
            binding.tabAutoNews to AutoMode.NEWS,
            binding.tabAutoKnowledge to AutoMode.KNOWLEDGE
        ).forEach { (view, mode) ->
            val active = currentMode == mode
            view.setBackgroundResource(if (active) R.drawable.repair_tab_active_bg else R.drawable.repair_tab_inactive_bg)
            view.setTextColor(resources.getColor(if (active) android.R.color.white else R.color.repair_orange, null))
        }

        // Hint, banner title and banner description each take a fixed string for the current mode.
        binding.etAutoKeyword.hint = when (currentMode) {
            AutoMode.OBD -> "\u8f93\u5165 OBD \u6545\u969c\u7801\uff0c\u5982 P0420 / P267B"
            AutoMode.NEWS -> "\u641c\u7d22\u6c7d\u8f66\u8d44\u8baf\u5173\u952e\u8bcd\uff0c\u5982 \u65b0\u80fd\u6e90 / \u53ec\u56de"
            AutoMode.KNOWLEDGE -> "\u641c\u7d22\u7ef4\u4fee\u77e5\u8bc6\uff0c\u5982 \u5239\u8f66 / \u7a7a\u8c03 / \u53d8\u901f\u7bb1"
        }
        binding.tvAutoBannerTitle.text = when (currentMode) {
            AutoMode.OBD -> "\u6545\u969c\u7801\u5148\u5b9a\u4f4d"
            AutoMode.NEWS -> "\u8d44\u8baf\u8f85\u52a9\u5224\u65ad"
            AutoMode.KNOWLEDGE -> "\u77e5\u8bc6\u6309\u7cfb\u7edf\u67e5"
        }
        binding.tvAutoBannerDesc.text = when (currentMode) {
            AutoMode.OBD -> "\u8f93\u5165 P/B/C/U \u7801\uff0c\u5148\u770b\u542b\u4e49\u3001\u8303\u56f4\u548c\u6392\u67e5\u5efa\u8bae"
            AutoMode.NEWS -> "\u5173\u6ce8\u53ec\u56de\u3001\u65b0\u80fd\u6e90\u548c\u884c\u4e1a\u52a8\u6001\uff0c\u8f85\u52a9\u7ef4\u4fee\u6c9f\u901a"
            AutoMode.KNOWLEDGE -> "\u53d1\u52a8\u673a\u3001\u5236\u52a8\u3001\u7a7a\u8c03\u3001\u7535\u6c14\u7b49\u77e5\u8bc6\u6309\u90e8\u4ef6\u590d\u6838"
        }
    }

    private fun searchCurrentMode() {
        // A null text becomes an empty string, and surrounding spaces are trimmed.
        val keyword = binding.etAutoKeyword.text?.toString()?.trim().orEmpty()
        hideKeyboard()
        when (currentMode) {
            // A blank entry behaves differently per mode. OBD only shows a toast, news loads the
            // default feed, and knowledge returns to the category home.
            AutoMode.OBD -> {
                if (keyword.isBlank()) {
                    Toast.makeText(requireContext(), "\u8bf7\u8f93\u5165 OBD \u6545\u969c\u7801", Toast.LENGTH_SHORT).show()
                } else {
                    queryObd(keyword)
                }
            }
            AutoMode.NEWS -> loadNews(keyword)
            AutoMode.KNOWLEDGE -> searchKnowledge(keyword)
        }
    }

    /**
     * Taking a token here drops any OBD query that is still running, and lastAction is cleared.
     */
    private fun renderObdHome() {
        nextContentToken()
        lastAction = null
        clearContent()
        setStatus("\u8f93\u5165 OBD \u6545\u969c\u7801\u5f00\u59cb\u67e5\u8be2", false)
        addInfoCard(
            title = "OBD \u6545\u969c\u7801\u67e5\u8be2",
            body = "\u8f93\u5165\u4eea\u8868\u6216\u8bca\u65ad\u4eea\u8bfb\u53d6\u5230\u7684 P/B/C/U \u5f00\u5934\u6545\u969c\u7801\uff0c\u67e5\u770b\u4e2d\u6587\u542b\u4e49\u3001\u9002\u7528\u8f66\u578b\u3001\u6545\u969c\u8303\u56f4\u548c\u63cf\u8ff0\u3002",
            badge = "\u67e5\u8be2"
        )
        addInfoCard(
            title = "\u73b0\u573a\u67e5\u8be2\u5efa\u8bae",
            body = "\u5148\u8bb0\u5f55\u8f66\u578b\u3001\u5e74\u6b3e\u3001\u91cc\u7a0b\u548c\u51bb\u7ed3\u5e27\u6570\u636e\uff1b\u5982\u679c\u540c\u4e00\u6545\u969c\u7801\u53cd\u590d\u51fa\u73b0\uff0c\u518d\u7ed3\u5408\u7ef4\u4fee\u77e5\u8bc6\u5e93\u6309\u7cfb\u7edf\u6392\u67e5\u3002",
            badge = "\u6d41\u7a0b"
        )
        // The warning card is added only when TianApiClient reports no key.
        if (!TianApiClient.hasApiKey()) {
            addInfoCard(
                title = "OBD \u67e5\u8be2\u6682\u4e0d\u53ef\u7528",
                body = "\u5f53\u524d\u7248\u672c\u6682\u672a\u5f00\u542f\u6545\u969c\u7801\u5728\u7ebf\u67e5\u8be2\uff0c\u4f60\u53ef\u4ee5\u5148\u67e5\u770b\u7ef4\u4fee\u77e5\u8bc6\u6216\u7a0d\u540e\u518d\u8bd5\u3002",
                badge = "\u63d0\u793a",
                warning = true
            )
        }

        // Four sample codes become rows. A tap fills the field, moves the cursor to the end and
        // queries that code.
        listOf("P0420", "P0300", "P0171", "P267B").forEach { code ->
            addSimpleRow(
                title = code,
                subtitle = "\u70b9\u51fb\u5feb\u901f\u67e5\u8be2\u5e38\u89c1 OBD \u6545\u969c\u7801",
                badge = "\u793a\u4f8b"
            ) {
                binding.etAutoKeyword.setText(code)
                binding.etAutoKeyword.setSelection(code.length)
                queryObd(code)
            }
        }
    }

    private fun queryObd(code: String) {
        // Normalizes the input, so " p0420 " becomes "P0420".
        val cleanCode = code.trim().uppercase()
        if (cleanCode.isBlank()) {
            Toast.makeText(requireContext(), "\u8bf7\u8f93\u5165 OBD \u6545\u969c\u7801", Toast.LENGTH_SHORT).show()
            return
        }
        // Without a key, the screen goes back to the OBD home and no request is made.
        if (!TianApiClient.hasApiKey()) {
            lastAction = { queryObd(cleanCode) }
            renderObdHome()
            Toast.makeText(requireContext(), "OBD \u67e5\u8be2\u6682\u4e0d\u53ef\u7528", Toast.LENGTH_SHORT).show()
            return
        }

        // The token is taken only after both checks pass, so a rejected input does not discard a
        // query already running.
        val token = nextContentToken()
        lastAction = { queryObd(cleanCode) }
        setLoading("\u6b63\u5728\u67e5\u8be2 $cleanCode ...")
        lifecycleScope.launch {
            // runCatching turns any thrown error into the failure branch. Both branches draw only
            // if the token and mode are still current.
            runCatching { TianApiClient.queryObd(cleanCode) }
                .onSuccess { result ->
                    if (isActiveContent(token, AutoMode.OBD)) renderObdResult(result)
                }
                .onFailure { error ->
                    if (isActiveContent(token, AutoMode.OBD)) {
                        showError("OBD \u67e5\u8be2\u5931\u8d25\uff1a${error.message.orEmpty()}")
                    }
                }
        }
    }

    /**
     * Blank code, Chinese note or category fall back to default text. The key-value card leaves
     * out pairs whose value is blank.
     */
    private fun renderObdResult(result: AutoObdResult) {
        clearContent()
        setStatus("${result.code} \u00b7 \u67e5\u8be2\u7ed3\u679c", false)
        addInfoCard(
            title = result.code.ifBlank { "OBD \u6545\u969c\u7801" },
            body = result.zhnote.ifBlank { "\u6682\u65e0\u4e2d\u6587\u542b\u4e49" },
            badge = result.category.ifBlank { "OBD" }
        )
        addKeyValueCard(
            title = "\u6545\u969c\u4fe1\u606f",
            pairs = listOf(
                "\u82f1\u6587\u542b\u4e49" to result.ennote,
                "\u9002\u7528\u8f66\u578b" to result.carModel,
                "\u6545\u969c\u8303\u56f4" to result.category,
                "\u6545\u969c\u63cf\u8ff0" to result.description
            )
        )
        addInfoCard(
            title = "\u6392\u67e5\u5efa\u8bae",
            body = "\u7ed3\u5408\u8f66\u8f86\u54c1\u724c\u3001\u5e74\u6b3e\u3001\u53d1\u52a8\u673a\u578b\u53f7\u548c\u51bb\u7ed3\u5e27\u6570\u636e\u5224\u65ad\u3002\u6d89\u53ca\u5b89\u5168\u6c14\u56ca\u3001\u5236\u52a8\u3001\u8f6c\u5411\u3001\u7535\u6c60\u9ad8\u538b\u7cfb\u7edf\u65f6\uff0c\u5efa\u8bae\u4ea4\u7531\u4e13\u4e1a\u7ef4\u4fee\u4eba\u5458\u5904\u7406\u3002",
            badge = "\u5b89\u5168",
            warning = true
        )
    }

    /**
     * An empty keyword means the default feed. The token and lastAction are set even when there is
     * no key, so a news request still running is dropped and retry repeats the same call.
     */
    private fun loadNews(keyword: String = "") {
        val cleanKeyword = keyword.trim()
        val token = nextContentToken()
        lastAction = { loadNews(cleanKeyword) }
        if (!TianApiClient.hasApiKey()) {
            clearContent()
            setStatus("\u6c7d\u8f66\u8d44\u8baf\u6682\u4e0d\u53ef\u7528", false)
            addInfoCard(
                title = "\u6c7d\u8f66\u8d44\u8baf\u6682\u4e0d\u53ef\u7528",
                body = "\u5f53\u524d\u7248\u672c\u6682\u672a\u5f00\u542f\u8d44\u8baf\u670d\u52a1\uff0c\u4f60\u53ef\u4ee5\u5148\u67e5\u770b OBD \u6545\u969c\u7801\u6216\u7ef4\u4fee\u77e5\u8bc6\u3002",
                badge = "\u63d0\u793a",
                warning = true
            )
            return
        }

        setLoading(if (cleanKeyword.isBlank()) "\u6b63\u5728\u52a0\u8f7d\u6c7d\u8f66\u8d44\u8baf..." else "\u6b63\u5728\u641c\u7d22\u201c$cleanKeyword\u201d...")
        lifecycleScope.launch {
            // Requests a fixed page of 12 items. There is no paging beyond that.
            runCatching { TianApiClient.loadAutoNews(keyword = cleanKeyword, pageSize = 12) }
                .onSuccess { news ->
                    if (isActiveContent(token, AutoMode.NEWS)) renderNewsList(news, cleanKeyword)
                }
                .onFailure { error ->
                    if (isActiveContent(token, AutoMode.NEWS)) {
                        showError("\u8d44\u8baf\u52a0\u8f7d\u5931\u8d25\uff1a${error.message.orEmpty()}")
                    }
                }
        }
    }

    private fun renderNewsList(news: List<AutoNewsItem>, keyword: String) {
        clearContent()
        // The status shows the item count and includes the keyword only when one was given.
        setStatus(if (keyword.isBlank()) "\u6c7d\u8f66\u8d44\u8baf \u00b7 ${news.size} \u6761" else "\u201c$keyword\u201d\u76f8\u5173\u8d44\u8baf \u00b7 ${news.size} \u6761", false)
        // An empty list draws a warning card instead of rows.
        if (news.isEmpty()) {
            addInfoCard(
                title = "\u6682\u65e0\u8d44\u8baf",
                body = "\u6362\u4e00\u4e2a\u5173\u952e\u8bcd\u518d\u8bd5\uff0c\u6216\u7a0d\u540e\u91cd\u65b0\u67e5\u8be2\u3002",
                badge = "\u7a7a\u72b6\u6001",
                warning = true
            )
            return
        }
        news.forEach { item -> addNewsCard(item) }
    }

    /**
     * The default argument raises the token on each plain call. The coroutine passes its own token
     * back, so it can redraw without invalidating itself.
     */
    private fun renderKnowledgeHome(token: Int = nextContentToken()) {
        lastAction = { renderKnowledgeHome() }
        clearContent()
        // Sums the items in all categories. For example, three categories with 10, 12 and 8 items
        // show 30. While the cache is empty, setLoading replaces this status at once.
        val count = knowledgeCategories.sumOf { it.items.size }
        setStatus("\u6c7d\u4fee\u77e5\u8bc6 \u00b7 $count \u6761", false)
        if (knowledgeCategories.isEmpty()) {
            setLoading("\u6b63\u5728\u8bfb\u53d6\u7ef4\u4fee\u77e5\u8bc6\u5e93...")
            // A load starts if none is running or if the running one belongs to an older token.
            // For example, a load for token 7 is in flight and the user leaves and returns with
            // token 9. Since 9 ≠ 7 a new load starts, and the token-7 result neither draws nor
            // clears the flag.
            if (!isLoadingKnowledge || knowledgeLoadingToken != token) {
                isLoadingKnowledge = true
                knowledgeLoadingToken = token
                lifecycleScope.launch {
                    // If the fragment is detached, requireContext throws inside runCatching. The
                    // failure branch then skips drawing because isAdded is false.
                    runCatching { AutoKnowledgeRepository.loadCategories(requireContext()) }
                        .onSuccess { categories ->
                            if (knowledgeLoadingToken == token) isLoadingKnowledge = false
                            // Results are cached only while the request is still current. A
                            // discarded load leaves the list empty, so the next visit loads it
                            // again. An empty library is an error, as re-rendering it would load
                            // again without end.
                            if (isActiveContent(token, AutoMode.KNOWLEDGE)) {
                                knowledgeCategories = categories
                                if (categories.isEmpty()) showError("\u7ef4\u4fee\u77e5\u8bc6\u5e93\u4e3a\u7a7a") else renderKnowledgeHome(token)
                            }
                        }
                        .onFailure { error ->
                            if (knowledgeLoadingToken == token) isLoadingKnowledge = false
                            if (isActiveContent(token, AutoMode.KNOWLEDGE)) {
                                showError("\u7ef4\u4fee\u77e5\u8bc6\u8bfb\u53d6\u5931\u8d25\uff1a${error.message.orEmpty()}")
                            }
                        }
                }
            }
            return
        }

        addInfoCard(
            title = "\u7ef4\u4fee\u77e5\u8bc6\u5e93",
            body = "\u8986\u76d6\u53d1\u52a8\u673a\u3001\u4f20\u52a8\u3001\u5236\u52a8\u3001\u7a7a\u8c03\u3001\u7535\u6c14\u7b49\u5e38\u89c1\u7cfb\u7edf\uff0c\u9002\u5408\u73b0\u573a\u5feb\u901f\u590d\u6838\u548c\u6309\u90e8\u4ef6\u6392\u67e5\u3002",
            badge = "\u77e5\u8bc6"
        )
        // Each category row draws its cached items directly. There is no loading step and no new
        // token.
        knowledgeCategories.forEach { category ->
            addSimpleRow(
                title = category.name,
                subtitle = "${category.count} \u6761\u77e5\u8bc6 \u00b7 \u70b9\u51fb\u67e5\u770b\u8be5\u7cfb\u7edf",
                badge = "\u5206\u7c7b"
            ) {
                renderKnowledgeItems(category.name, category.items)
            }
        }
    }

    private fun searchKnowledge(keyword: String) {
        val cleanKeyword = keyword.trim()
        // A blank search returns to the category home instead of searching.
        if (cleanKeyword.isBlank()) {
            renderKnowledgeHome()
            return
        }
        val token = nextContentToken()
        lastAction = { searchKnowledge(cleanKeyword) }
        setLoading("\u6b63\u5728\u641c\u7d22\u201c$cleanKeyword\u201d...")
        lifecycleScope.launch {
            // The same isActiveContent check drops results once a newer request or mode switch has
            // happened.
            runCatching { AutoKnowledgeRepository.search(requireContext(), cleanKeyword) }
                .onSuccess { items ->
                    if (isActiveContent(token, AutoMode.KNOWLEDGE)) renderKnowledgeItems("\u201c$cleanKeyword\u201d\u641c\u7d22\u7ed3\u679c", items)
                }
                .onFailure { error ->
                    if (isActiveContent(token, AutoMode.KNOWLEDGE)) {
                        showError("\u7ef4\u4fee\u77e5\u8bc6\u8bfb\u53d6\u5931\u8d25\uff1a${error.message.orEmpty()}")
                    }
                }
        }
    }

    /**
     * Used by both category taps and search results. It replaces the content, and an empty list
     * gets a warning card.
     */
    private fun renderKnowledgeItems(title: String, items: List<AutoKnowledgeItem>) {
        clearContent()
        setStatus("$title \u00b7 ${items.size} \u6761", false)
        if (items.isEmpty()) {
            addInfoCard(
                title = "\u6ca1\u6709\u627e\u5230\u76f8\u5173\u77e5\u8bc6",
                body = "\u53ef\u4ee5\u6362\u6210\u7cfb\u7edf\u540d\u79f0\u3001\u90e8\u4ef6\u540d\u79f0\u6216\u6545\u969c\u73b0\u8c61\u7ee7\u7eed\u641c\u7d22\u3002",
                badge = "\u7a7a\u72b6\u6001",
                warning = true
            )
            return
        }
        items.forEach { addKnowledgeCard(it) }
    }

    /**
     * Builds a row with a 76×58 dp thumbnail and a text column whose weight 1 fills the remaining
     * width.
     */
    private fun addNewsCard(item: AutoNewsItem) {
        val card = createCard()
        val row = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val image = ImageView(requireContext()).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundResource(R.drawable.repair_document_icon_bg)
        }
        row.addView(image, LinearLayout.LayoutParams(dp(76), dp(58)))
        val textWrap = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), 0, 0, 0)
        }
        textWrap.addView(titleText(item.title.ifBlank { "\u6c7d\u8f66\u8d44\u8baf" }, 15f))
        // When the description is blank, the body falls back to source and time joined by a space
        // and trimmed. If both are also blank, the body is empty.
        textWrap.addView(bodyText(item.description.ifBlank { "${item.source} ${item.ctime}".trim() }, 2))
        // Joins only the non-blank parts of source and time with a middle dot. If both are blank,
        // metaText hides the view.
        textWrap.addView(metaText(listOf(item.source, item.ctime).filter { it.isNotBlank() }.joinToString(" \u00b7 ")))
        row.addView(textWrap, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        card.addView(row)
        // A blank url only shows a toast. Otherwise the image, title and url are serialized to
        // JSON and passed to ArticleDetailsActivity.
        card.setOnClickListener {
            if (item.url.isBlank()) {
                Toast.makeText(requireContext(), "\u8be5\u8d44\u8baf\u6682\u65e0\u8be6\u60c5\u94fe\u63a5", Toast.LENGTH_SHORT).show()
            } else {
                val json = GsonUtils.toJson(ArticleEntityItem(item.picUrl, item.title, item.url))
                ArticleDetailsActivity.start(requireActivity(), json)
            }
        }
        if (item.picUrl.isNotBlank()) {
            // Glide.with(this) ties the image request to this fragment's lifecycle. The document
            // icon is shown both while loading and on error.
            Glide.with(this)
                .load(item.picUrl)
                .placeholder(R.drawable.ic_repair_document)
                .error(R.drawable.ic_repair_document)
                .into(image)
        } else {
            // Without a picture URL, the same icon is set directly.
            image.setImageResource(R.drawable.ic_repair_document)
        }
        addCard(card)
    }

    /**
     * Stacks a full-width 132 dp image, the title, the category and up to 8 lines of content.
     */
    private fun addKnowledgeCard(item: AutoKnowledgeItem) {
        val card = createCard()
        val image = ImageView(requireContext()).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundResource(R.drawable.repair_document_icon_bg)
        }
        card.addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(132)))
        card.addView(titleText(item.title, 16f).apply { setPadding(0, dp(10), 0, 0) })
        card.addView(metaText(item.category))
        card.addView(bodyText(item.content, 8).apply { setPadding(0, dp(6), 0, 0) })
        if (item.image.isNotBlank()) {
            // The image is read from the app's assets folder under a fixed directory, with
            // item.image as the file name inside it.
            Glide.with(this)
                .load("file:///android_asset/\u6c7d\u4fee\u77e5\u8bc6\u5927\u5168/${item.image}")
                .placeholder(R.drawable.repair_default_banner)
                .error(R.drawable.repair_default_banner)
                .into(image)
        } else {
            image.setImageResource(R.drawable.repair_default_banner)
        }
        addCard(card)
    }

    /**
     * The title has weight 1, which pushes the badge to the right edge. The body is capped at 10
     * lines.
     */
    private fun addInfoCard(title: String, body: String, badge: String, warning: Boolean = false) {
        val card = createCard()
        val header = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        header.addView(titleText(title, 16f), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(badgeText(badge, warning))
        card.addView(header)
        card.addView(bodyText(body, 10).apply { setPadding(0, dp(8), 0, 0) })
        addCard(card)
    }

    /**
     * Pairs with blank values are left out. If every value is blank, the card shows only its
     * title.
     */
    private fun addKeyValueCard(title: String, pairs: List<Pair<String, String>>) {
        val card = createCard()
        card.addView(titleText(title, 16f))
        pairs.filter { it.second.isNotBlank() }.forEach { (key, value) ->
            card.addView(TextView(requireContext()).apply {
                text = "$key\uff1a$value"
                setTextColor(resources.getColor(R.color.repair_text_secondary, null))
                textSize = 13f
                setLineSpacing(dp(3).toFloat(), 1f)
                setPadding(0, dp(8), 0, 0)
            })
        }
        addCard(card)
    }

    /**
     * Turns a default vertical card into a clickable horizontal row. The row has a 46 dp chip
     * showing the title's first character (empty for an empty title), the text column and a badge.
     */
    private fun addSimpleRow(title: String, subtitle: String, badge: String, onClick: () -> Unit) {
        val card = createCard()
        card.orientation = LinearLayout.HORIZONTAL
        card.gravity = Gravity.CENTER_VERTICAL
        card.isClickable = true
        card.isFocusable = true
        card.setOnClickListener { onClick() }
        card.addView(TextView(requireContext()).apply {
            text = title.take(1)
            gravity = Gravity.CENTER
            setTextColor(resources.getColor(R.color.repair_orange, null))
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            setBackgroundResource(R.drawable.repair_orange_chip_bg)
        }, LinearLayout.LayoutParams(dp(46), dp(46)))
        val textWrap = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), 0, 0, 0)
        }
        textWrap.addView(titleText(title, 15f))
        textWrap.addView(bodyText(subtitle, 2))
        card.addView(textWrap, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        card.addView(badgeText(badge))
        addCard(card)
    }

    /**
     * Every card starts vertical with the same background and padding. addSimpleRow changes the
     * orientation afterwards.
     */
    private fun createCard(): LinearLayout {
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.repair_card_bg)
            setPadding(dp(14), dp(13), dp(14), dp(13))
        }
    }

    /**
     * Cards fill the width, get a 10 dp bottom margin and appear in the order they are added.
     */
    private fun addCard(card: View) {
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            bottomMargin = dp(10)
        }
        binding.layoutAutoContent.addView(card, params)
    }

    private fun titleText(value: String, size: Float): TextView {
        return TextView(requireContext()).apply {
            text = value
            setTextColor(resources.getColor(R.color.repair_text, null))
            textSize = size
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = true
        }
    }

    /**
     * maxLines caps long text. The extra line spacing is converted from dp.
     */
    private fun bodyText(value: String, maxLines: Int): TextView {
        return TextView(requireContext()).apply {
            text = value
            setTextColor(resources.getColor(R.color.repair_text_secondary, null))
            textSize = 13f
            this.maxLines = maxLines
            setLineSpacing(dp(3).toFloat(), 1f)
            includeFontPadding = true
        }
    }

    /**
     * A blank value hides the view, so it takes no space.
     */
    private fun metaText(value: String): TextView {
        return TextView(requireContext()).apply {
            text = value
            visibility = if (value.isBlank()) View.GONE else View.VISIBLE
            setTextColor(resources.getColor(R.color.repair_primary, null))
            textSize = 12f
            setPadding(0, dp(5), 0, 0)
        }
    }

    /**
     * The warning flag switches both the text colour and the chip background.
     */
    private fun badgeText(value: String, warning: Boolean = false): TextView {
        return TextView(requireContext()).apply {
            text = value
            gravity = Gravity.CENTER
            setPadding(dp(10), dp(5), dp(10), dp(5))
            setTextColor(resources.getColor(if (warning) R.color.repair_warning_text else R.color.repair_success_text, null))
            setBackgroundResource(if (warning) R.drawable.repair_vip_chip_bg else R.drawable.repair_free_chip_bg)
            textSize = 12f
            typeface = Typeface.DEFAULT_BOLD
        }
    }

    /**
     * Replaces all content with a single loading card and hides retry.
     */
    private fun setLoading(message: String) {
        clearContent()
        setStatus(message, false)
        addInfoCard(
            title = "\u6b63\u5728\u5904\u7406",
            body = "\u8bf7\u7a0d\u7b49\uff0c\u6b63\u5728\u8bfb\u53d6\u76f8\u5173\u5185\u5bb9\u3002",
            badge = "\u52a0\u8f7d\u4e2d"
        )
    }

    /**
     * The only place that shows the retry button. That button runs whatever lastAction holds.
     */
    private fun showError(message: String) {
        clearContent()
        setStatus(message, true)
        addInfoCard(
            title = "\u5185\u5bb9\u6682\u65f6\u4e0d\u53ef\u7528",
            body = "\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\uff0c\u6216\u6362\u4e00\u4e2a\u5173\u952e\u8bcd\u7ee7\u7eed\u67e5\u8be2\u3002",
            badge = "\u9519\u8bef",
            warning = true
        )
    }

    private fun setStatus(message: String, showRetry: Boolean) {
        binding.tvAutoStatus.text = message
        binding.btnAutoRetry.visibility = if (showRetry) View.VISIBLE else View.GONE
    }

    /**
     * The scroll is posted, so it runs after the cards added in the same pass are in place.
     */
    private fun clearContent() {
        binding.layoutAutoContent.removeAllViews()
        binding.scrollAutoContent.post { binding.scrollAutoContent.scrollTo(0, 0) }
    }

    private fun nextContentToken(): Int {
        contentToken += 1
        return contentToken
    }

    // Results are only shown if no newer request or mode switch happened since they were started.
    private fun isActiveContent(token: Int, mode: AutoMode): Boolean {
        // isAdded stops a finished coroutine from touching binding or context after the fragment
        // has left its activity.
        return isAdded && currentMode == mode && contentToken == token
    }

    private fun hideKeyboard() {
        // A failed cast skips hiding the keyboard, but focus is still cleared.
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(binding.etAutoKeyword.windowToken, 0)
        binding.etAutoKeyword.clearFocus()
    }

    /**
     * Rounds to the nearest pixel. For example, at density 2.75, 14 dp gives 38.5 + 0.5 = 39.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
