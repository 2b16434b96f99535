/*
 * Runs a two-mode repair lookup screen. In CODE mode the user drills down from brands to device
 * categories to fault codes to one code's detail. In DOCUMENT mode the user goes from source
 * categories through directories to documents that can be opened. Every load follows the same
 * order: take a new content token, optionally push the visible screen onto screenStack, update
 * scope and title, call setLoading, then launch a coroutine whose result reaches showRows,
 * showError or showCodeDetail only if its token is still current. lastAction keeps the closure
 * that retry re-runs, and row clicks pass through AdSimpleUtils.checkShowPay before any
 * navigation.
 */
package com.lanrania.module_custom.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.GsonUtils
import com.bumptech.glide.Glide
import com.gyf.immersionbar.ImmersionBar
import com.lanrania.lib_base.activity.BaseActivity
import com.lanrania.lib_base.adapter.DefaultDiffCallback
import com.lanrania.lib_base.adapter.ViewBindAdapter
import com.lanrania.lib_base.adapter.bindAdapter
import com.lanrania.module_custom.R
import com.lanrania.module_custom.ad.AdSimpleUtils
import com.lanrania.module_custom.databinding.ActivityRepairCenterLayoutBinding
import com.lanrania.module_custom.databinding.ItemRepairCenterRowLayoutBinding
import com.lanrania.module_custom.entity.ArticleEntityItem
import com.lanrania.module_custom.entity.RepairBrandItem
import com.lanrania.module_custom.entity.RepairCenterAction
import com.lanrania.module_custom.entity.RepairCenterRow
import com.lanrania.module_custom.entity.RepairCodeCategoryItem
import com.lanrania.module_custom.entity.RepairCodeDetail
import com.lanrania.module_custom.entity.RepairCodeItem
import com.lanrania.module_custom.entity.RepairSourceItem
import com.lanrania.module_custom.net.RepairCodeRepository
import com.lanrania.module_custom.net.RepairSourceRepository
import kotlinx.coroutines.launch
import java.util.Locale

class RepairCenterActivity : BaseActivity<ActivityRepairCenterLayoutBinding>() {

    /**
     * Chooses which repository and drill-down path the screen uses. Its name is carried in the
     * EXTRA_MODE extra and parsed back with valueOf, so renaming a constant changes what start()
     * sends and what the parse accepts.
     */
    enum class Mode {
        CODE,
        DOCUMENT
    }

    /**
     * Snapshot written by pushCurrent and read back by restorePrevious. It holds the rendered rows
     * and status text, so going back redraws the earlier list without a network call. It also
     * holds the brand and category scope, which doSearch and both hint methods read.
     */
    internal data class ScreenState(
        val mode: Mode,
        val title: String,
        val status: String,
        val rows: List<RepairCenterRow>,
        val keyword: String,
        val selectedBrand: RepairBrandItem?,
        val selectedCategory: RepairCodeCategoryItem?,
    )

    /**
     * Pairs the brand and code lists from searchCodes. A list is empty when its own request
     * failed, because each request is wrapped in a separate runCatching.
     */
    private data class SearchCodeResult(
        val brands: List<RepairBrandItem>,
        val codes: List<RepairCodeItem>,
    )

    /**
     * Assigned only in initRows. showRows, showError, pushCurrent and restorePrevious all use it,
     * so none of them may run before initView has called initRows.
     */
    private lateinit var rowAdapter: ViewBindAdapter<RepairCenterRow, ItemRepairCenterRowLayoutBinding>

    /**
     * The current mode. It is reset by handleLaunchIntent and switchMode and restored from
     * snapshots; updateAlphabetIndex, emptyRows and the hint methods branch on it.
     */
    private var mode: Mode = Mode.CODE
    /**
     * Brand scope for CODE mode. Non-null after a brand row is opened; it scopes searches to that
     * brand and changes the search and scene hints.
     */
    private var selectedBrand: RepairBrandItem? = null
    /**
     * Category scope inside selectedBrand. doSearch runs a scoped search only when both this and
     * selectedBrand are set; otherwise it clears both.
     */
    private var selectedCategory: RepairCodeCategoryItem? = null
    /**
     * Title shown by setLoading and showRows and saved in snapshots. Each load sets it before
     * calling setLoading, so the header changes as soon as loading starts.
     */
    private var currentTitle = "维修查询中心"
    /**
     * Closure that the retry button invokes. Loads that push onto the stack set it to repeat
     * themselves with pushToStack = false, so a retry after a failure never adds a second stack
     * entry for the same level.
     */
    private var lastAction: (() -> Unit)? = null
    /**
     * Rises by one on every load and on every restore. A coroutine result is shown only while its
     * captured token still equals this value.
     */
    private var contentToken = 0
    /**
     * Back stack of earlier list screens, newest last. A code detail view is never pushed itself;
     * the list under it is pushed before it opens.
     */
    internal val screenStack = ArrayDeque<ScreenState>()
    /**
     * Letters allowed in the alphabet index. A brand whose first letter falls outside A to Z, for
     * example a digit, gets no index entry.
     */
    private val alphabetLetters = ('A'..'Z').map { it.toString() }

    override fun createViewBinding(): ActivityRepairCenterLayoutBinding {
        return ActivityRepairCenterLayoutBinding.inflate(layoutInflater)
    }

    override fun initView() {
        setupStatusBar()
        // valueOf throws on an unknown name, and runCatching turns that into CODE. For example, a
        // missing extra becomes "" through orEmpty, valueOf("") throws, and the mode falls back to
        // CODE.
        mode = runCatching { Mode.valueOf(intent.getStringExtra(EXTRA_MODE).orEmpty()) }
            .getOrDefault(Mode.CODE)
        binding.ivBack.setOnClickListener { finish() }
        // Pops one screenStack level. It is only visible while the stack is non-empty; each show
        // method recomputes that visibility.
        binding.btnBackLevel.setOnClickListener { restorePrevious() }
        // Re-runs the last load exactly as it was, with the same arguments. It does nothing before
        // the first load has set lastAction.
        binding.btnRetry.setOnClickListener { lastAction?.invoke() }
        binding.tabCode.setOnClickListener { switchMode(Mode.CODE) }
        binding.tabDocument.setOnClickListener { switchMode(Mode.DOCUMENT) }
        binding.btnSearch.setOnClickListener { doSearch() }
        // Handles both the IME search action and a hardware Enter key, but only on key-up, so one
        // press searches once. The key-down is consumed, as the view passes on the key-up only
        // then; newer systems send both with the search action.
        binding.etKeyword.setOnEditorActionListener { _, actionId, event ->
            val enterPressed = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP
            if (event?.action == KeyEvent.ACTION_DOWN) {
                true
            } else if (actionId == EditorInfo.IME_ACTION_SEARCH || enterPressed) {
                doSearch()
                true
            } else {
                false
            }
        }
        // Builds the list adapter before any load can submit rows to it.
        initRows(binding)
        updateTabs()
        updateSearchHint()
        updateSceneHint()
    }

    override fun initData() {
        // The first load goes through the same path as a reused activity receiving a new intent.
        handleLaunchIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the intent that was delivered, so the activity's intent
        // matches the extras that handleLaunchIntent reads.
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    /**
     * Resets everything to the root of the requested mode: clears both scopes and the whole back
     * stack. It then either searches the given keyword or loads the mode's top-level list.
     */
    private fun handleLaunchIntent(intent: Intent) {
        val nextMode = runCatching { Mode.valueOf(intent.getStringExtra(EXTRA_MODE).orEmpty()) }
            .getOrDefault(Mode.CODE)
        val nextKeyword = intent.getStringExtra(EXTRA_KEYWORD).orEmpty().trim()

        mode = nextMode
        selectedBrand = null
        selectedCategory = null
        screenStack.clear()
        updateTabs()
        updateSearchHint()
        // Puts the launch keyword into the field before searching, because doSearch reads its
        // keyword from the field and not from a parameter.
        binding.etKeyword.setText(nextKeyword)
        binding.etKeyword.setSelection(nextKeyword.length)

        // A non-blank keyword goes straight to doSearch. Since both scopes were just cleared, a
        // CODE search here is always global.
        if (nextKeyword.isNotBlank()) {
            doSearch()
        } else if (mode == Mode.CODE) {
            loadBrands()
        } else {
            loadDocumentCategories()
        }
    }

    private fun setupStatusBar() {
        // Configures the status bar through ImmersionBar, then sets the same background color and
        // dark-icon appearance directly on the window.
        ImmersionBar.with(this, false)
            .statusBarDarkFont(true)
            .statusBarColor(R.color.repair_bg)
            .init()

        window.statusBarColor = resources.getColor(R.color.repair_bg, null)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
    }

    private fun initRows(binding: ActivityRepairCenterLayoutBinding) {
        binding.rvContent.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Every row, including the last one, gets a 10 dp gap below it.
                outRect.set(0, 0, 0, dp(10))
            }
        })

        rowAdapter = binding.rvContent.bindAdapter<RepairCenterRow, ItemRepairCenterRowLayoutBinding>(
            diffCallback = DefaultDiffCallback<RepairCenterRow>(),
            appendHfViews = false
        ) {
            setLayoutManager(LinearLayoutManager(this@RepairCenterActivity))
            onBindView { _, itemView, data ->
                itemView.tvTitle.text = data.title
                itemView.tvSubtitle.text = data.subtitle
                // Hint rows carry long guidance text, so they get up to 12 subtitle lines;
                // navigable rows are clipped to 2.
                itemView.tvSubtitle.maxLines = if (data.action == RepairCenterAction.STATIC_HINT) 12 else 2
                // Hint rows are not clickable and show no chevron. handleRowClick also returns
                // early for STATIC_HINT, so these rows stay inert even if the adapter dispatches a
                // click.
                val clickable = data.action != RepairCenterAction.STATIC_HINT
                itemView.root.isClickable = clickable
                itemView.root.isFocusable = clickable
                itemView.tvChevron.visibility = if (clickable) View.VISIBLE else View.GONE
                itemView.tvBadge.text = data.badge
                itemView.tvBadge.visibility = if (data.badge.isNullOrBlank()) View.GONE else View.VISIBLE
                itemView.tvBadge.setTextColor(
                    resources.getColor(
                        when {
                            // Badge color is chosen by priority: the membership badge text wins
                            // over the row action, and document rows win over the default.
                            data.badge == "会员" -> R.color.repair_warning_text
                            data.action == RepairCenterAction.DOCUMENT_ITEM -> R.color.repair_success_text
                            else -> R.color.repair_primary
                        },
                        null
                    )
                )
                itemView.tvBadge.setBackgroundResource(
                    when {
                        data.badge == "会员" -> R.drawable.repair_vip_chip_bg
                        data.action == RepairCenterAction.DOCUMENT_ITEM -> R.drawable.repair_free_chip_bg
                        else -> R.drawable.repair_chip_bg
                    }
                )
                itemView.ivIcon.setBackgroundResource(
                    when (data.action) {
                        RepairCenterAction.DOCUMENT_ITEM -> R.drawable.repair_document_icon_bg
                        else -> R.drawable.repair_orange_chip_bg
                    }
                )
                itemView.ivIcon.setPadding(dp(9), dp(9), dp(9), dp(9))
                // This icon is used when a row has no image, and also as Glide's placeholder and
                // error image, so a failed load still shows an icon that fits the row kind.
                val fallbackIcon = when (data.action) {
                    RepairCenterAction.CODE_BRAND -> R.drawable.ic_repair_code
                    RepairCenterAction.CODE_CATEGORY -> R.drawable.ic_repair_wrench
                    RepairCenterAction.CODE_ITEM -> R.drawable.ic_repair_code
                    RepairCenterAction.CODE_RELATED_QUERY -> R.drawable.ic_repair_wrench
                    RepairCenterAction.DOCUMENT_ITEM -> {
                        if (data.documentItem?.isDirectory == true) {
                            R.drawable.ic_repair_folder
                        } else {
                            R.drawable.ic_repair_document
                        }
                    }
                    RepairCenterAction.STATIC_HINT -> R.drawable.ic_repair_wrench
                }
                // Recycled views need one of these two branches on every bind. Without the clear
                // in the else branch, an image still loading for an earlier row could land on this
                // row.
                if (!data.image.isNullOrBlank()) {
                    Glide.with(this@RepairCenterActivity)
                        .load(data.image)
                        .placeholder(fallbackIcon)
                        .error(fallbackIcon)
                        .into(itemView.ivIcon)
                } else {
                    // Drops a load still pending from the view's earlier row.
                    Glide.with(this@RepairCenterActivity).clear(itemView.ivIcon)
                    itemView.ivIcon.setImageResource(fallbackIcon)
                }
            }
            // Every click goes through handleRowClick, which filters out hint rows and applies the
            // pay check before any navigation.
            onItemClick { _, data, _ ->
                handleRowClick(data)
            }
        }
    }

    private fun switchMode(nextMode: Mode) {
        // Tapping the tab that is already active keeps the current list, scope and stack
        // unchanged.
        if (mode == nextMode) return
        mode = nextMode
        selectedBrand = null
        selectedCategory = null
        screenStack.clear()
        updateTabs()
        updateSearchHint()
        updateSceneHint()
        // Clears the old keyword so that emptyRows and the next blank-keyword doSearch do not
        // carry it into the other mode.
        binding.etKeyword.text?.clear()
        if (mode == Mode.CODE) {
            loadBrands()
        } else {
            loadDocumentCategories()
        }
    }

    /**
     * Colors both tabs from the current mode; restorePrevious calls it as well, because a snapshot
     * can hold the other mode.
     */
    private fun updateTabs() {
        binding.tabCode.setBackgroundResource(
            if (mode == Mode.CODE) R.drawable.repair_tab_active_bg else R.drawable.repair_tab_inactive_bg
        )
        binding.tabDocument.setBackgroundResource(
            if (mode == Mode.DOCUMENT) R.drawable.repair_tab_active_bg else R.drawable.repair_tab_inactive_bg
        )
        binding.tabCode.setTextColor(
            resources.getColor(
                if (mode == Mode.CODE) android.R.color.white else R.color.repair_orange,
                null
            )
        )
        binding.tabDocument.setTextColor(
            resources.getColor(
                if (mode == Mode.DOCUMENT) android.R.color.white else R.color.repair_orange,
                null
            )
        )
        updateSearchHint()
    }

    private fun updateSearchHint() {
        // In CODE mode the hint names the active scope, for example "in BrandA" once a brand is
        // chosen, so the user knows a search stays inside it.
        binding.etKeyword.hint = if (mode == Mode.DOCUMENT) {
            "资料标题 / 型号 / PDF关键词"
        } else {
            val brand = selectedBrand
            val category = selectedCategory
            when {
                brand != null && category != null -> "在${brand.name}${category.name}内搜索"
                brand != null -> "在${brand.name}品牌内搜索"
                else -> "品牌 / 故障码 / 型号关键词"
            }
        }
    }

    /**
     * 根据当前模式、选中的品牌/品类和状态文案，更新底部场景提示。
     */
    private fun updateSceneHint(
        displayStatus: String = binding.tvStatus.text.toString(),
        rowCount: Int = -1,
        isError: Boolean = false,
    ) {
        // Checked in order: the error case first, then DOCUMENT mode, then CODE scope. The default
        // displayStatus is the status text already shown, and rowCount -1 means the count is
        // unknown.
        val hintText = when {
            isError -> "网络或数据源异常，点击右侧重试；也可以换关键词继续查。"
            mode == Mode.DOCUMENT -> {
                // Search results are told apart from category listings only by whether the status
                // text contains the search word that every search status string includes.
                if (displayStatus.contains("搜索")) {
                    "优先打开目录结果继续下钻；PDF、图纸、手册会在详情页承接阅读。"
                } else {
                    "按资料分类进入目录，或直接搜索设备型号、图纸名称、PDF手册。最近打开会回到首页快捷入口。"
                }
            }
            else -> {
                val brand = selectedBrand
                val category = selectedCategory
                when {
                    brand != null && category != null -> buildString {
                        // With rowCount 8 the text reads "current list 8 items"; with the default
                        // -1 it falls back to a generic current-category label.
                        val countText = if (rowCount >= 0) "当前列表 $rowCount 条" else "当前品类"
                        append("范围：")
                        append(brand.name.orEmpty())
                        append(" / ")
                        append(category.name.orEmpty())
                        append(" · ")
                        append(countText)
                        append("，可继续输入故障码精确定位。")
                    }
                    brand != null -> {
                        "品牌：${brand.name.orEmpty()} · 先选择设备品类，搜索会优先在当前品牌范围内理解。"
                    }
                    else -> {
                        if (displayStatus.contains("搜索")) {
                            "全局搜索会先匹配故障码；未命中时展示可进入的品牌和品类结果。"
                        } else {
                            "推荐先选品牌和设备品类；现场已有码时可直接输入故障码或型号。"
                        }
                    }
                }
            }
        }
        binding.tvSceneHint.text = hintText
    }

    private fun doSearch() {
        // Reads the keyword from the field, not a parameter, so launch intents, related queries
        // and restores all set the field before searching.
        val keyword = binding.etKeyword.text?.toString()?.trim().orEmpty()
        // A blank keyword reloads the deepest level in scope without pushing: the category's
        // codes, else the brand's categories, else the brand list or the document categories.
        if (keyword.isBlank()) {
            if (mode == Mode.CODE) {
                val category = selectedCategory
                if (category != null) {
                    loadCodes(category = category, keyword = "", pushToStack = false)
                } else {
                    val brand = selectedBrand
                    if (brand != null) {
                        loadBrandCategories(brand = brand, pushToStack = false)
                    } else {
                        loadBrands()
                    }
                }
            } else {
                loadDocumentCategories()
            }
            return
        }
        val currentBrand = selectedBrand
        val currentCategory = selectedCategory
        if (mode == Mode.CODE) {
            // A search inside a chosen brand and category keeps the current list as a back step.
            // From a code detail that list is already pushed, so it isn't pushed again.
            // Any other code search starts from the root with no scope and an empty stack.
            if (currentBrand != null && currentCategory != null) {
                if (binding.scrollCodeDetail.visibility != View.VISIBLE) pushCurrent()
                searchCodesInCategory(currentBrand, currentCategory, keyword)
            } else {
                // A global search drops the whole back stack and both scopes, so going back after
                // it has nowhere to return to.
                screenStack.clear()
                selectedBrand = null
                selectedCategory = null
                searchCodes(keyword = keyword)
            }
        } else {
            // Document searches always start from the root with an empty stack, whatever directory
            // is open.
            screenStack.clear()
            searchDocuments(keyword = keyword)
        }
    }

    private fun loadBrands() {
        // The token is taken first, so any response still in flight from an earlier load is
        // discarded once it arrives.
        val token = nextContentToken()
        selectedBrand = null
        selectedCategory = null
        lastAction = { loadBrands() }
        currentTitle = "选择维修品牌"
        updateSearchHint()
        setLoading("正在加载故障码品牌...")
        lifecycleScope.launch {
            runCatching { RepairCodeRepository.loadBrands() }
                .onSuccess { brands ->
                    if (!token.isActiveContent()) return@launch
                    // Brands flagged isTop come first, at most 12, in the order the repository
                    // returned them, each with the hot badge instead of a letter.
                    val hotRows = brands
                        .filter { it.isTop }
                        .take(12)
                        .toRows(prefixBadge = "热门")
                    // The other brands come after, with blank names first and then ordered by
                    // name. For example, names null, "B", "A" come out as null, "A", "B".
                    val normalRows = brands
                        .filterNot { it.isTop }
                        .sortedWith(
                            compareBy<RepairBrandItem> { if (it.name.isNullOrBlank()) 0 else 1 }
                                .thenBy { it.name.orEmpty() },
                        )
                        .toRows()
                    // The status counts every brand returned, including hot brands beyond the 12
                    // that are shown.
                    showRows(
                        rows = hotRows + normalRows,
                        status = "品牌库 · ${brands.size} 个",
                    )
                }
                .onFailure { error ->
                    if (!token.isActiveContent()) return@launch
                    showError("品牌加载失败", error)
                }
        }
    }

    /**
     * 全局故障码搜索：同时搜索品牌和故障码，合并两边的结果；两边都失败时才显示错误。
     */
    private fun searchCodes(keyword: String) {
        // Trims again so that the retry closure and the status texts use the same keyword as the
        // request.
        val cleanKeyword = keyword.trim()
        val token = nextContentToken()
        lastAction = { searchCodes(cleanKeyword) }
        currentTitle = "故障码搜索"
        updateSearchHint()
        setLoading("正在搜索“$cleanKeyword”...")
        lifecycleScope.launch {
            // The two requests run one after the other in the same coroutine, and each failure is
            // captured separately, so one source failing still shows the other's results.
            val brandResult = runCatching { RepairCodeRepository.searchBrands(cleanKeyword) }
            val codeResult = runCatching { RepairCodeRepository.loadCodes(keyword = cleanKeyword) }
            if (!token.isActiveContent()) return@launch

            // An error is shown only when both fail, and the code request's exception is preferred
            // for the toast.
            if (brandResult.isFailure && codeResult.isFailure) {
                showError("故障码搜索失败", codeResult.exceptionOrNull() ?: brandResult.exceptionOrNull() ?: IllegalStateException("搜索失败"))
                return@launch
            }
            // A failed side turns into an empty list here, so the merged result below is built the
            // same way whatever failed.
            val brands = brandResult.getOrNull().orEmpty()
            val codes = codeResult.getOrNull().orEmpty()
            val result = SearchCodeResult(brands, codes)

            // Brand rows always come before code rows, and distinctBy keeps the first row for each
            // key.
            val rows = result.brands.toRows(prefixBadge = "品牌") + result.codes.toRows()
            // 合并后用稳定 key 去重，避免同一个品牌/故障码重复展示。
            val uniqueRows = rows.distinctBy {
                // Brands are keyed by id and codes by id, so two codes with the same title but
                // different ids both stay. Any other action is keyed by its visible text.
                when (it.action) {
                    RepairCenterAction.CODE_BRAND -> "brand:${it.brand?.id}"
                    RepairCenterAction.CODE_ITEM -> "code:${it.codeItem?.id}"
                    else -> "${it.action}:${it.title}:${it.subtitle}"
                }
            }
            // The counts in the status come from the two request lists, not from the rows left
            // after removing duplicates.
            val status = when {
                uniqueRows.isEmpty() -> "没有找到“$cleanKeyword”相关结果"
                result.brands.isNotEmpty() && result.codes.isNotEmpty() -> "“$cleanKeyword”搜索 · ${result.brands.size} 个品牌 / ${result.codes.size} 条故障码"
                result.brands.isNotEmpty() -> "“$cleanKeyword”搜索 · ${result.brands.size} 个品牌"
                else -> "“$cleanKeyword”搜索 · ${result.codes.size} 条故障码"
            }
            showRows(rows = uniqueRows, status = status)
        }
    }

    /**
     * Pushes before the scope changes, so the snapshot holds the screen the user came from, with
     * its own scope.
     */
    private fun loadBrandCategories(brand: RepairBrandItem, pushToStack: Boolean = true) {
        val token = nextContentToken()
        if (pushToStack) pushCurrent()
        selectedBrand = brand
        selectedCategory = null
        lastAction = { loadBrandCategories(brand, pushToStack = false) }
        // The brand name becomes the header and prefixes each category row's subtitle.
        currentTitle = brand.name
        updateSearchHint()
        setLoading("正在加载${brand.name}设备品类...")
        lifecycleScope.launch {
            runCatching { RepairCodeRepository.loadBrandCategories(brand.id) }
                .onSuccess { categories ->
                    if (!token.isActiveContent()) return@launch
                    // Each category row keeps its category object, which handlePaidRowClick passes
                    // on to loadCodes.
                    showRows(
                        rows = categories.map { item ->
                            RepairCenterRow(
                                title = item.name,
                                subtitle = "${brand.name} · 点击查看故障码",
                                badge = "品类",
                                action = RepairCenterAction.CODE_CATEGORY,
                                codeCategory = item,
                            )
                        },
                        status = "${brand.name} · ${categories.size} 个设备品类",
                    )
                }
                .onFailure { error ->
                    if (!token.isActiveContent()) return@launch
                    showError("${brand.name}品类加载失败", error)
                }
        }
    }

    private fun loadCodes(
        category: RepairCodeCategoryItem,
        keyword: String = "",
        pushToStack: Boolean = true,
    ) {
        // Reads the brand before pushing and changing scope. With no brand selected the request is
        // sent with brandId 0.
        val token = nextContentToken()
        val brand = selectedBrand
        if (pushToStack) pushCurrent()
        selectedCategory = category
        lastAction = { loadCodes(category, keyword, pushToStack = false) }
        // The header joins brand and category names with no separator: brand "BrandA" and category
        // "AC" give "BrandAAC".
        currentTitle = (brand?.name.orEmpty()) + category.name
        updateSearchHint()
        setLoading("正在加载故障码...")
        lifecycleScope.launch {
            runCatching { RepairCodeRepository.loadCodes(brandId = brand?.id ?: 0, categoryId = category.id, keyword = keyword) }
                .onSuccess { codes ->
                    if (!token.isActiveContent()) return@launch
                    val rows = codes.toRows()
                    // A blank keyword gives a plain count status; otherwise the status also quotes
                    // the keyword that was searched.
                    val status = if (keyword.isBlank()) {
                        "${currentTitle} · ${codes.size} 条故障码"
                    } else {
                        "${currentTitle} 搜索“$keyword” · ${codes.size} 条"
                    }
                    showRows(
                        rows = rows,
                        status = status,
                    )
                }
                .onFailure { error ->
                    if (!token.isActiveContent()) return@launch
                    showError("故障码加载失败", error)
                }
        }
    }

    /**
     * Does not push itself; doSearch decides whether the current list is pushed before this runs.
     */
    private fun searchCodesInCategory(
        brand: RepairBrandItem,
        category: RepairCodeCategoryItem,
        keyword: String,
    ) {
        val token = nextContentToken()
        lastAction = { searchCodesInCategory(brand, category, keyword) }
        currentTitle = brand.name + category.name
        updateSearchHint()
        setLoading("正在当前品类内搜索“$keyword”...")
        // The token is passed in, so searchCodesInCategoryContent can check it before it shows
        // anything.
        lifecycleScope.launch { searchCodesInCategoryContent(brand, category, keyword, token) }
    }

    /**
     * Leaves selectedBrand and selectedCategory unchanged, so a search typed while the detail is
     * open stays within the scope of the list under it.
     */
    private fun loadCodeDetail(code: RepairCodeItem, pushToStack: Boolean = true) {
        val token = nextContentToken()
        if (pushToStack) pushCurrent()
        lastAction = { loadCodeDetail(code, pushToStack = false) }
        currentTitle = code.title + " 故障详情"
        updateSearchHint()
        setLoading("正在加载故障详情...")
        lifecycleScope.launch {
            runCatching { RepairCodeRepository.loadDetail(code.id) }
                .onSuccess { detail ->
                    if (!token.isActiveContent()) return@launch
                    showCodeDetail(detail)
                }
                .onFailure { error ->
                    if (!token.isActiveContent()) return@launch
                    showError("故障详情加载失败", error)
                }
        }
    }

    /**
     * Document mode's root: clears any leftover CODE scope before loading.
     */
    private fun loadDocumentCategories() {
        val token = nextContentToken()
        selectedBrand = null
        selectedCategory = null
        lastAction = { loadDocumentCategories() }
        currentTitle = "维修资料"
        updateSearchHint()
        setLoading("正在加载维修资料分类...")
        lifecycleScope.launch {
            runCatching { RepairSourceRepository.loadCategories() }
                .onSuccess { categories ->
                    if (!token.isActiveContent()) return@launch
                    showRows(
                        rows = categories.toDocumentRows(),
                        status = "资料分类 · ${categories.size} 个",
                    )
                }
                .onFailure { error ->
                    if (!token.isActiveContent()) return@launch
                    showError("资料分类加载失败", error)
                }
        }
    }

    /**
     * Like searchCodes, but for documents; the result is handled by searchDocumentsContent with
     * the token.
     */
    private fun searchDocuments(keyword: String) {
        val cleanKeyword = keyword.trim()
        val token = nextContentToken()
        lastAction = { searchDocuments(cleanKeyword) }
        currentTitle = "资料搜索"
        updateSearchHint()
        setLoading("正在搜索“$cleanKeyword”...")
        lifecycleScope.launch { searchDocumentsContent(cleanKeyword, token) }
    }

    /**
     * pushToStack is passed through to loadDocumentDirectoryContent along with the token.
     */
    private fun loadDocumentDirectory(item: RepairSourceItem, pushToStack: Boolean = true) {
        val token = nextContentToken()
        if (pushToStack) pushCurrent()
        lastAction = { loadDocumentDirectory(item, pushToStack = false) }
        currentTitle = item.title
        updateSearchHint()
        setLoading("正在打开${item.title}...")
        lifecycleScope.launch { loadDocumentDirectoryContent(item, token, pushToStack) }
    }

    private fun openDocument(item: RepairSourceItem) {
        // A link that is blank or exactly "1" gets only a toast; nothing is saved to recents and
        // no page opens.
        if (item.link.isNullOrBlank() || item.link == "1") {
            Toast.makeText(this, "该资料暂未提供可打开链接", Toast.LENGTH_SHORT).show()
            return
        }
        // 记录最近打开的资料，再进入详情页。
        RepairSourceRepository.saveRecent(this, item)
        val articleJson = GsonUtils.toJson(
            ArticleEntityItem(
                type = item.cover,
                title = item.title,
                url = item.link,
            ),
        )
        // The item is handed to ArticleDetailsActivity as a JSON string, not as a Parcelable.
        ArticleDetailsActivity.start(this, articleJson)
    }

    private fun handleRowClick(row: RepairCenterRow) {
        // Hint rows return before the pay check, so checkShowPay never runs for them.
        if (row.action == RepairCenterAction.STATIC_HINT) return

        // Navigation runs only from the callback given to checkShowPay, so whatever that check
        // decides controls whether the row opens.
        AdSimpleUtils.checkShowPay(this@RepairCenterActivity, 1) {
            handlePaidRowClick(row)
        }
    }

    /**
     * Each case returns quietly when its row payload is null, so a row built without its entity
     * does nothing when clicked.
     */
    private fun handlePaidRowClick(row: RepairCenterRow) {
        when (row.action) {
            RepairCenterAction.CODE_BRAND -> {
                val brand = row.brand ?: return
                loadBrandCategories(brand)
            }
            RepairCenterAction.CODE_CATEGORY -> {
                val category = row.codeCategory ?: return
                loadCodes(category)
            }
            RepairCenterAction.CODE_ITEM -> {
                val code = row.codeItem ?: return
                loadCodeDetail(code)
            }
            RepairCenterAction.CODE_RELATED_QUERY -> {
                // Prefers the row's query and falls back to its subtitle when the query is blank
                // or null.
                val relatedQuery = row.query?.takeIf { it.isNotBlank() } ?: row.subtitle
                openRelatedQuery(relatedQuery.orEmpty())
            }
            RepairCenterAction.DOCUMENT_ITEM -> {
                val item = row.documentItem ?: return
                // Directories load in place and push the current list; files leave the screen
                // through openDocument.
                if (item.isDirectory) loadDocumentDirectory(item) else openDocument(item)
            }
            RepairCenterAction.STATIC_HINT -> Unit
        }
    }

    /**
     * 把关键词回填到搜索框，清除品牌/品类范围后做全局故障码搜索。
     */
    private fun openRelatedQuery(query: String) {
        // Blank queries are ignored, so an empty tip neither pushes nor searches.
        val cleanQuery = query.trim()
        if (cleanQuery.isBlank()) return
        // While a detail is open, its list was already pushed by loadCodeDetail, so pushing again
        // would save that same list twice.
        if (binding.scrollCodeDetail.visibility != View.VISIBLE) {
            pushCurrent()
        }
        // Writes the query into the field, so the results screen and any later snapshot show the
        // keyword being searched.
        binding.etKeyword.setText(cleanQuery)
        binding.etKeyword.setSelection(cleanQuery.length)
        selectedBrand = null
        selectedCategory = null
        updateSearchHint()
        searchCodes(cleanQuery)
    }

    /**
     * Saves what is on screen now: the mode, the title, the status text, a copy of the adapter's
     * rows, the keyword and the scope.
     */
    private fun pushCurrent() {
        screenStack.addLast(
            ScreenState(
                mode = mode,
                title = currentTitle,
                status = binding.tvStatus.text.toString(),
                rows = rowAdapter.currentList.toList(),
                keyword = binding.etKeyword.text?.toString().orEmpty(),
                selectedBrand = selectedBrand,
                selectedCategory = selectedCategory,
            ),
        )
    }

    private fun restorePrevious() {
        // An empty stack makes this a no-op; onBackPressed checks the stack before calling it.
        val previous = screenStack.removeLastOrNull() ?: return
        // A load still running belongs to the screen being left, so its result is dropped.
        nextContentToken()
        mode = previous.mode
        currentTitle = previous.title
        selectedBrand = previous.selectedBrand
        selectedCategory = previous.selectedCategory
        // Restores the keyword the user had at that level, which later blank-keyword searches and
        // emptyRows read.
        binding.etKeyword.setText(previous.keyword)
        binding.etKeyword.setSelection(previous.keyword.length)
        updateTabs()
        updateSearchHint()
        binding.tvTitle.text = previous.title
        binding.tvStatus.text = previous.status
        // Snapshots are always lists, so the detail view is hidden and the list shown whatever
        // screen was being left.
        binding.scrollCodeDetail.visibility = View.GONE
        binding.rvContent.visibility = View.VISIBLE
        rowAdapter.submitList(previous.rows)
        updateAlphabetIndex(previous.rows)
        updateSceneHint()
        // Read after the pop, so the button hides once the last saved level is restored.
        binding.btnBackLevel.visibility = if (screenStack.isEmpty()) View.GONE else View.VISIBLE
        binding.btnRetry.visibility = View.GONE
        binding.loading.visibility = View.GONE
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // System back walks the stack first and leaves the activity only when the stack is empty.
        if (screenStack.isNotEmpty()) {
            restorePrevious()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Leaves the old rows in the adapter, so the previous list stays visible under the loading
     * indicator until results arrive.
     */
    private fun setLoading(status: String) {
        binding.tvTitle.text = currentTitle
        binding.tvStatus.text = status
        updateSceneHint()
        binding.loading.visibility = View.VISIBLE
        binding.btnRetry.visibility = View.GONE
        binding.scrollCodeDetail.visibility = View.GONE
        binding.rvContent.visibility = View.VISIBLE
        binding.alphabetIndexContainer.visibility = View.GONE
        setContentEndMargin(dp(16))
        // Checked on every load, since pushes happen before this call.
        binding.btnBackLevel.visibility = if (screenStack.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Both the scene hint and the alphabet index are refreshed from these rows and this status.
     */
    internal fun showRows(rows: List<RepairCenterRow>, status: String) {
        binding.tvTitle.text = currentTitle
        binding.tvStatus.text = status
        updateSceneHint(displayStatus = status, rowCount = rows.size)
        binding.loading.visibility = View.GONE
        binding.btnRetry.visibility = View.GONE
        binding.scrollCodeDetail.visibility = View.GONE
        binding.rvContent.visibility = View.VISIBLE
        binding.btnBackLevel.visibility = if (screenStack.isEmpty()) View.GONE else View.VISIBLE
        // 空列表时展示一条提示行。
        val visibleRows = rows.ifEmpty { emptyRows(status) }
        // The alphabet index is built from the submitted rows, so a single hint row hides the
        // index.
        rowAdapter.submitList(visibleRows)
        updateAlphabetIndex(visibleRows)
    }

    /**
     * Does not change the title, so the header set by setLoading stays. The list is replaced by a
     * hint row and the retry button is shown.
     */
    internal fun showError(status: String, throwable: Throwable) {
        binding.loading.visibility = View.GONE
        binding.btnRetry.visibility = View.VISIBLE
        binding.scrollCodeDetail.visibility = View.GONE
        binding.rvContent.visibility = View.VISIBLE
        binding.tvStatus.text = status
        updateSceneHint(displayStatus = status, isError = true)
        val rows = emptyRows(status)
        rowAdapter.submitList(rows)
        updateAlphabetIndex(rows)
        // Shows the exception message if there is one, otherwise the status text.
        Toast.makeText(this, throwable.message ?: status, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shown only for a list of at least 12 brand rows in CODE mode; otherwise the container is
     * hidden and the list gets its normal end margin.
     */
    private fun updateAlphabetIndex(rows: List<RepairCenterRow>) {
        val brandRows = rows.filter { it.action == RepairCenterAction.CODE_BRAND && it.brand != null }
        // 只有故障码模式且品牌行不少于 12 条时才显示字母索引。
        if (mode != Mode.CODE || brandRows.size < 12) {
            binding.alphabetIndexContainer.visibility = View.GONE
            setContentEndMargin(dp(16))
            return
        }

        // Keeps one-character first letters only, uppercased with Locale.ROOT, limited to A to Z,
        // with duplicates removed and sorted. For example, "g", "G", "3" and "AB" give only "G".
        val firstLetters = brandRows
            .mapNotNull { it.brand?.firstLetter?.takeIf { v -> v.length == 1 }?.uppercase(Locale.ROOT) }
            .filter { it in alphabetLetters }
            .distinct()
            .sorted()
        if (firstLetters.isEmpty()) {
            binding.alphabetIndexContainer.visibility = View.GONE
            setContentEndMargin(dp(16))
            return
        }
        // The container is cleared before new letters are added, so repeated calls do not pile up
        // views.
        binding.alphabetIndexContainer.removeAllViews()
        binding.alphabetIndexContainer.visibility = View.VISIBLE
        // 给右侧的字母索引让出空间。
        setContentEndMargin(dp(38))
        firstLetters.forEach { letter ->
            binding.alphabetIndexContainer.addView(createAlphabetIndexView(letter, rows))
        }
    }

    /**
     * Returns early when the margin already matches, which avoids setting the layout params again
     * on every list update.
     */
    private fun setContentEndMargin(targetEndMargin: Int) {
        val params = binding.rvContent.layoutParams as? ConstraintLayout.LayoutParams ?: return
        if (params.marginEnd == targetEndMargin) return
        params.marginEnd = targetEndMargin
        binding.rvContent.layoutParams = params
    }

    /**
     * Any load or restore calls this, which makes every earlier token stale.
     */
    private fun nextContentToken(): Int {
        contentToken += 1
        return contentToken
    }

    // 只有最新一次请求的结果才会被展示。
    private fun Int.isActiveContent(): Boolean = !isFinishing && contentToken == this

    /**
     * The same check as the private Int extension, as a plain function taking the token as an
     * argument.
     */
    internal fun isActiveContent(token: Int): Boolean = token.isActiveContent()

    /**
     * Keeps the rows list it was built with; a click finds its target in that list, which matches
     * the adapter until the next submit rebuilds the index.
     */
    private fun createAlphabetIndexView(letter: String, rows: List<RepairCenterRow>): TextView {
        return TextView(this).apply {
            text = letter
            gravity = Gravity.CENTER
            textSize = 10f
            setTextColor(resources.getColor(R.color.repair_text_secondary, null))
            setOnClickListener {
                // Searches every brand row, hot rows included, so for a letter that also starts a
                // hot brand the list scrolls to that hot entry at the top.
                val targetIndex = rows.indexOfFirst {
                    it.action == RepairCenterAction.CODE_BRAND &&
                        it.brand?.firstLetter.equals(letter, ignoreCase = true)
                }
                if (targetIndex >= 0) {
                    // 滚动到该字母的第一个品牌。
                    (binding.rvContent.layoutManager as? LinearLayoutManager)
                        ?.scrollToPositionWithOffset(targetIndex, 0)
                    Toast.makeText(this@RepairCenterActivity, letter, Toast.LENGTH_SHORT).show()
                }
            }
            layoutParams = LinearLayout.LayoutParams(dp(26), dp(16))
        }
    }

    /**
     * Builds the detail as views inside scrollCodeDetail instead of as list rows, and also builds
     * a plain text version for the copy button.
     */
    private fun showCodeDetail(detail: RepairCodeDetail) {
        val item = detail.item
        val tagText = listOf(detail.brand?.name.orEmpty(), item.device, item.detailName)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        val problemText = item.content.toPlainText()
        val solutionText = item.solution.toPlainText()
        val referenceText = item.references.toPlainText()
        // Only non-blank parts go into the copied text, and all tips are included. The screen
        // shows at most five tips.
        val copyText = buildString {
            appendLine("${item.title} 故障详情")
            if (tagText.isNotBlank()) appendLine(tagText)
            if (problemText.isNotBlank()) appendLine("\n故障含义：\n$problemText")
            if (solutionText.isNotBlank()) appendLine("\n解决方案：\n$solutionText")
            if (referenceText.isNotBlank()) appendLine("\n参考资料：\n$referenceText")
            if (detail.tips.isNotEmpty()) appendLine("\n相关搜索：\n${detail.tips.joinToString("\n")}")
        }.trim()

        binding.tvTitle.text = item.title + " 故障详情"
        binding.tvStatus.text = tagText.ifBlank { "故障码详情" }
        updateSceneHint(displayStatus = "故障码详情")
        binding.loading.visibility = View.GONE
        binding.btnRetry.visibility = View.GONE
        binding.alphabetIndexContainer.visibility = View.GONE
        binding.btnBackLevel.visibility = if (screenStack.isEmpty()) View.GONE else View.VISIBLE
        binding.rvContent.visibility = View.GONE
        binding.scrollCodeDetail.visibility = View.VISIBLE
        binding.layoutCodeDetailContent.removeAllViews()
        // Scrolling is posted so that it happens after the new content has been laid out; without
        // it the view could keep the offset of an earlier detail.
        binding.scrollCodeDetail.post {
            binding.scrollCodeDetail.scrollTo(0, 0)
        }

        addCodeDetailHero(detail)
        // The meaning section is always shown, with fallback text when it is empty. The solution's
        // fallback text and badge depend on hasSolution.
        addCodeDetailSection("故障含义", problemText.ifBlank { "暂无故障含义说明，请结合设备型号和实际故障现象继续判断。" }, "原因")
        addCodeDetailSection(
            title = "解决方案",
            body = solutionText.ifBlank {
                if (detail.hasSolution) "解决方案解析为空，请稍后重试。" else "当前故障码暂未提供标准解决方案，可先按故障含义进行基础排查。"
            },
            badge = if (detail.hasSolution) "方案" else "待补充",
        )
        // References are shown if there is text or the detail says it has references, with
        // fallback text for the second case.
        if (referenceText.isNotBlank() || detail.hasReferences) {
            addCodeDetailSection(
                title = "参考资料",
                body = referenceText.ifBlank { "当前详情标记有参考资料，但内容暂未返回，请稍后重新打开。" },
                badge = "参考",
            )
        }
        if (detail.tips.isNotEmpty()) {
            // At most five tips become clickable entries here.
            addRelatedTipSection(detail.tips.take(5))
        }
        addDetailAction("复制故障详情") {
            ClipboardUtils.copyText(copyText)
            Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Works out the tag line the same way as showCodeDetail, so the card and the status bar show
     * the same text.
     */
    private fun addCodeDetailHero(detail: RepairCodeDetail) {
        val item = detail.item
        val tagText = listOf(detail.brand?.name.orEmpty(), item.device, item.detailName)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        val heroCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.repair_feature_card_bg)
            setPadding(dp(14), dp(14), dp(14), dp(14))
            addView(TextView(context).apply {
                text = item.title
                setTextColor(resources.getColor(R.color.repair_text, null))
                textSize = 22f
                typeface = Typeface.DEFAULT_BOLD
            })
            addView(TextView(context).apply {
                text = tagText.ifBlank { "故障码详情" }
                setTextColor(resources.getColor(R.color.repair_text_secondary, null))
                textSize = 13f
                setPadding(0, dp(7), 0, 0)
            })
            // The membership chip appears only for isVip items, wrapped to its content with 10 dp
            // above it.
            if (item.isVip) {
                addView(TextView(context).apply {
                    text = "会员资料"
                    gravity = Gravity.CENTER
                    setTextColor(resources.getColor(R.color.repair_warning_text, null))
                    setBackgroundResource(R.drawable.repair_vip_chip_bg)
                    textSize = 12f
                    typeface = Typeface.DEFAULT_BOLD
                    setPadding(dp(10), dp(5), dp(10), dp(5))
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(10)
                })
            }
        }
        binding.layoutCodeDetailContent.addView(heroCard, detailCardParams())
    }

    private fun addCodeDetailSection(title: String, body: String, badge: String) {
        val sectionCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.repair_card_bg)
            setPadding(dp(14), dp(13), dp(14), dp(13))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // The title has width 0 and weight 1, so it takes the spare width and pushes the
                // badge to the end of the row.
                addView(TextView(context).apply {
                    text = title
                    setTextColor(resources.getColor(R.color.repair_text, null))
                    textSize = 16f
                    typeface = Typeface.DEFAULT_BOLD
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(TextView(context).apply {
                    text = badge
                    gravity = Gravity.CENTER
                    setTextColor(resources.getColor(R.color.repair_primary, null))
                    setBackgroundResource(R.drawable.repair_chip_bg)
                    textSize = 12f
                    typeface = Typeface.DEFAULT_BOLD
                    setPadding(dp(10), dp(5), dp(10), dp(5))
                })
            })
            addView(TextView(context).apply {
                text = body
                setTextColor(resources.getColor(R.color.repair_text_secondary, null))
                textSize = 13f
                setLineSpacing(dp(3).toFloat(), 1f)
                setPadding(0, dp(9), 0, 0)
            })
        }
        binding.layoutCodeDetailContent.addView(sectionCard, detailCardParams())
    }

    private fun addRelatedTipSection(tips: List<String>) {
        val sectionCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.repair_card_bg)
            setPadding(dp(14), dp(13), dp(14), dp(13))
            addView(TextView(context).apply {
                text = "相关搜索"
                setTextColor(resources.getColor(R.color.repair_text, null))
                textSize = 16f
                typeface = Typeface.DEFAULT_BOLD
            })
            tips.forEach { tip ->
                addView(TextView(context).apply {
                    text = tip
                    setTextColor(resources.getColor(R.color.repair_primary, null))
                    textSize = 13f
                    setPadding(0, dp(11), 0, 0)
                    isClickable = true
                    isFocusable = true
                    // A tapped tip runs a global code search through openRelatedQuery, with the
                    // detail's list already on the stack.
                    setOnClickListener { openRelatedQuery(tip) }
                })
            }
        }
        binding.layoutCodeDetailContent.addView(sectionCard, detailCardParams())
    }

    /**
     * Adds a full-width 46 dp button as the last item in the detail content.
     */
    private fun addDetailAction(text: String, action: () -> Unit) {
        binding.layoutCodeDetailContent.addView(
            TextView(this).apply {
                this.text = text
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                textSize = 15f
                typeface = Typeface.DEFAULT_BOLD
                setBackgroundResource(R.drawable.repair_orange_btn_bg)
                isClickable = true
                isFocusable = true
                setOnClickListener { action() }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)).apply {
                bottomMargin = dp(12)
            },
        )
    }

    /**
     * New params for each card, since one LayoutParams object should not be shared between views.
     */
    private fun detailCardParams(): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            bottomMargin = dp(10)
        }
    }

    /**
     * Builds the single hint row used for empty results and errors. Its guidance depends on the
     * keyword currently in the field and on the mode.
     */
    private fun emptyRows(status: String): List<RepairCenterRow> {
        val currentKeyword = binding.etKeyword.text?.toString()?.trim().orEmpty()
        val hint = when {
            currentKeyword.isBlank() && mode == Mode.CODE -> {
                "建议先选择品牌和设备品类；如果现场已有代码，也可以直接输入品牌 + 故障码，例如“格力 E6”。"
            }
            currentKeyword.isBlank() -> {
                "建议输入设备型号、资料标题、图纸名称或 PDF 关键词，例如“空调 主板 图纸”。"
            }
            mode == Mode.CODE -> {
                buildString {
                    append("当前关键词：")
                    append(currentKeyword)
                    append("\n可以减少修饰词，只保留品牌、型号或故障码；也可以先返回品牌列表后在具体品类内搜索。")
                }
            }
            else -> {
                buildString {
                    append("当前关键词：")
                    append(currentKeyword)
                    append("\n可以换用设备型号、品牌名称、图纸/手册/PDF 等词组合搜索；目录结果可继续点进去下钻。")
                }
            }
        }
        return listOf(
            RepairCenterRow(
                title = status,
                subtitle = hint,
                badge = "提示",
                action = RepairCenterAction.STATIC_HINT,
            ),
        )
    }

    /**
     * Badge priority: the given prefix, then the brand's first letter, then a generic brand label.
     * Search results pass a prefix, so letters show only in browsing lists.
     */
    private fun List<RepairBrandItem>.toRows(prefixBadge: String = ""): List<RepairCenterRow> {
        return map { item ->
            val status = if (item.categoryCount > 0) {
                "支持 ${item.categoryCount} 个设备品类"
            } else {
                "点击查看故障码"
            }
            RepairCenterRow(
                title = item.name.orEmpty(),
                subtitle = status,
                badge = prefixBadge.takeIf { it.isNotBlank() } ?: item.firstLetter.takeIf { !it.isNullOrBlank() } ?: "品牌",
                image = item.image,
                action = RepairCenterAction.CODE_BRAND,
                brand = item,
            )
        }
    }

    /**
     * The subtitle joins device, detail name and plain-text content, leaving out blank parts. For
     * example, device "AC" with blank detail name and content "Sensor fault" gives "AC · Sensor
     * fault".
     */
    internal fun List<RepairCodeItem>.toRows(): List<RepairCenterRow> {
        return map { item ->
            val subtitle = listOf(item.device, item.detailName, item.content.toPlainText())
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            RepairCenterRow(
                title = item.title,
                subtitle = subtitle,
                badge = if (item.isVip) "会员" else "故障",
                action = RepairCenterAction.CODE_ITEM,
                codeItem = item,
            )
        }
    }

    /**
     * Directory rows get a directory badge and a subtitle about going down a level. File rows show
     * their type label and extension, with a generic label when the extension is blank.
     */
    internal fun List<RepairSourceItem>.toDocumentRows(): List<RepairCenterRow> {
        return map { item ->
            RepairCenterRow(
                title = item.title,
                subtitle = if (item.isDirectory) {
                    "点击进入下级目录"
                } else {
                    "点击查看${item.fileExt.ifBlank { "维修资料" }}"
                },
                badge = if (item.isDirectory) "目录" else item.typeLabel,
                image = item.cover,
                action = RepairCenterAction.DOCUMENT_ITEM,
                documentItem = item,
            )
        }
    }

    private fun RepairCodeDetail.toRows(): List<RepairCenterRow> {
        val rows = mutableListOf<RepairCenterRow>()
        rows.add(
            RepairCenterRow(
                title = "${brand?.name.orEmpty()} ${item.title}",
                subtitle = listOf(item.detailName, item.device)
                    .filter { it.isNotBlank() }
                    .joinToString(" · "),
                badge = "故障码",
                image = brand?.image.orEmpty(),
                action = RepairCenterAction.STATIC_HINT,
            ),
        )
        rows.add(
            RepairCenterRow(
                title = "故障含义",
                subtitle = item.content.toPlainText().ifBlank { "暂无说明" },
                badge = "原因",
                action = RepairCenterAction.STATIC_HINT,
            ),
        )
        rows.add(
            RepairCenterRow(
                title = "解决方案",
                subtitle = item.solution.toPlainText().ifBlank { "暂无解决方案" },
                badge = if (hasSolution) "方案" else "待补充",
                action = RepairCenterAction.STATIC_HINT,
            ),
        )
        rows.add(
            RepairCenterRow(
                title = "参考资料",
                subtitle = item.references.toPlainText().ifBlank { "暂无参考资料" },
                badge = if (hasReferences) "参考" else "待补充",
                action = RepairCenterAction.STATIC_HINT,
            ),
        )
        tips.take(3).forEachIndexed { index, tip ->
            rows.add(
                RepairCenterRow(
                    title = "相关问题 ${index + 1}",
                    subtitle = tip,
                    badge = "推荐",
                    action = RepairCenterAction.CODE_RELATED_QUERY,
                    query = tip,
                ),
            )
        }
        return rows
    }

    /**
     * Removes HTML markup, then collapses every run of whitespace into one space. For example,
     * "<p>E6</p>\n<p>check</p>" becomes "E6 check", which fits one-line subtitles and copied text.
     */
    private fun String.toPlainText(): String {
        return HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)
            .toString()
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun dp(value: Int): Int {
        // Adds 0.5 before truncating to round to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (value * resources.displayMetrics.density + 0.5f).toInt()
    }

    companion object {
        private const val EXTRA_MODE = "mode"
        private const val EXTRA_KEYWORD = "keyword"

        /**
         * Sends the mode by enum name and the keyword as given. handleLaunchIntent trims the
         * keyword, and a blank one opens the mode's top-level list.
         */
        fun start(context: Context, mode: Mode, keyword: String = "") {
            context.startActivity(
                Intent(context, RepairCenterActivity::class.java).apply {
                    putExtra(EXTRA_MODE, mode.name)
                    putExtra(EXTRA_KEYWORD, keyword)
                },
            )
        }
    }
}
