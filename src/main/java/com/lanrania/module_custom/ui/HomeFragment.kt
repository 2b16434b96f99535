/*
 * Builds the home screen that sends the user into RepairCenterActivity in code or document mode,
 * opens the AI advisor chat, and lists recently used repair sources. initView wires every click
 * and editor listener once. onResume re-reads the AI switch and reloads the recent list, so
 * changes made on other screens appear when the user returns. A typed search picks its mode by
 * matching documentKeywordRegex. A tapped recent item opens either an article detail page or a
 * document-mode search that uses the item's title.
 */
package com.lanrania.module_custom.ui

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.GsonUtils
import com.lanrania.lib_base.SwitchConfigUtils
import com.lanrania.lib_base.fragment.MVVMBaseFragment
import com.lanrania.lib_base.viewmodel.BaseViewModel
import com.lanrania.module_custom.R
import com.lanrania.module_custom.ad.AdSimpleUtils
import com.lanrania.module_custom.databinding.FragmentHomeLayoutBinding
import com.lanrania.module_custom.databinding.ItemHomeRecentDocumentLayoutBinding
import com.lanrania.module_custom.entity.ArticleEntityItem
import com.lanrania.module_custom.entity.RepairSourceItem
import com.lanrania.module_custom.net.RepairSourceRepository
import com.lanrania.module_custom.ui.activity.AiAdvisorChatActivity
import com.lanrania.module_custom.ui.activity.ArticleDetailsActivity
import com.lanrania.module_custom.ui.activity.RepairCenterActivity

class HomeFragment : MVVMBaseFragment<BaseViewModel,FragmentHomeLayoutBinding>() {

    // Keywords that route a search to the document mode instead of the code mode
    private val documentKeywordRegex = Regex(
        "资料|手册|说明书|维修手册|服务手册|PDF|文档|图纸|电路图|线路图|原理图|拆机|教程",
        RegexOption.IGNORE_CASE
    )

    override fun createViewModel(): BaseViewModel {
        return ViewModelProvider(this).get(BaseViewModel::class.java)
    }

    override fun createViewBinding(): FragmentHomeLayoutBinding {
        return FragmentHomeLayoutBinding.inflate(layoutInflater)
    }

    override fun initView(rootView: View?) {
        binding.codeEntry.setOnClickListener {
            RepairCenterActivity.start(requireContext(), RepairCenterActivity.Mode.CODE)
        }
        binding.documentEntry.setOnClickListener {
            RepairCenterActivity.start(requireContext(), RepairCenterActivity.Mode.DOCUMENT)
        }
        binding.aiRepairEntry.setOnClickListener {
            // AiAdvisorChatActivity starts only from inside the callback given to
            // AdSimpleUtils.checkShowPay, so whatever that helper decides controls whether the
            // chat opens.
            AdSimpleUtils.checkShowPay(requireActivity(), 1) {
                AiAdvisorChatActivity.start(requireActivity(), AiAdvisorChatActivity.PROFILE_REPAIR)
            }
        }
        binding.btnSearch.setOnClickListener {
            openSearchCenter()
        }
        binding.tvRecentEmpty.setOnClickListener {
            RepairCenterActivity.start(requireContext(), RepairCenterActivity.Mode.DOCUMENT)
        }
        binding.etKeyword.setOnEditorActionListener { _, actionId, event ->
            val imeAction = actionId == EditorInfo.IME_ACTION_SEARCH
            // Hardware Enter only counts on ACTION_UP, so one key press triggers one search
            // instead of two. Its key-down is consumed, as the view passes on the key-up only
            // then; newer systems send both with the search action.
            val enterAction = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP
            if (event?.action == KeyEvent.ACTION_DOWN) {
                true
            } else if (imeAction || enterAction) {
                openSearchCenter()
                true
            } else {
                false
            }
        }
        updateAiEntryVisibility()
    }

    /**
     * Both this and onResume render the list. That can run many times because renderRecentItems
     * removes all child views before it adds new ones.
     */
    override fun initData() {
        renderRecentItems()
    }

    override fun onResume() {
        super.onResume()
        updateAiEntryVisibility()
        renderRecentItems()
    }

    private fun updateAiEntryVisibility() {
        // GONE rather than INVISIBLE, so the entry leaves no empty gap in the layout when the
        // switch is off.
        binding.aiRepairEntry.visibility = if (SwitchConfigUtils.isAiFeatureVisible()) View.VISIBLE else View.GONE
    }

    private fun openSearchCenter() {
        // Null text or whitespace becomes an empty keyword. An empty keyword matches no regex
        // alternative, so it opens CODE mode with an empty search.
        val keyword = binding.etKeyword.text?.toString()?.trim().orEmpty()
        hideKeyboard()
        // Example: "维修手册 pdf" contains 维修手册, so it goes to DOCUMENT mode. "E4 error" matches
        // nothing, so it goes to CODE mode.
        val mode = if (documentKeywordRegex.containsMatchIn(keyword)) {
            RepairCenterActivity.Mode.DOCUMENT
        } else {
            RepairCenterActivity.Mode.CODE
        }
        RepairCenterActivity.start(requireContext(), mode, keyword)
    }

    private fun renderRecentItems() {
        val recentItems = RepairSourceRepository.loadRecent(requireContext())
        // The empty hint and the container switch visibility together, so exactly one of them
        // shows. Tapping the hint opens document mode.
        binding.tvRecentEmpty.visibility = if (recentItems.isEmpty()) View.VISIBLE else View.GONE
        binding.recentContainer.removeAllViews()
        binding.recentContainer.visibility = if (recentItems.isEmpty()) View.GONE else View.VISIBLE

        // At most the first five items are shown. Only items after the first get an 8dp top
        // margin, so the list has no gap above its first row.
        recentItems.take(5).forEachIndexed { index, item ->
            val itemBinding = ItemHomeRecentDocumentLayoutBinding.inflate(
                layoutInflater,
                binding.recentContainer,
                false
            )
            itemBinding.tvTitle.text = item.title
            // The cases are checked in order, so a directory always gets the directory label even
            // if it has a file extension.
            itemBinding.tvMeta.text = when {
                item.isDirectory -> "资料目录 · 点击继续查看"
                item.fileExt.isNotBlank() -> "${item.typeLabel}资料 · 点击打开"
                else -> "维修资料 · 点击打开"
            }
            itemBinding.ivType.setImageResource(
                if (item.isDirectory) R.drawable.ic_repair_folder else R.drawable.ic_repair_document
            )
            itemBinding.root.setOnClickListener { openDocument(item) }
            itemBinding.root.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                if (index > 0) {
                    topMargin = dp(8)
                }
            }
            binding.recentContainer.addView(itemBinding.root)
        }
    }

    private fun openDocument(item: RepairSourceItem) {
        // A blank link, or a link equal to "1", does not open the article page. It falls back to a
        // document-mode search that uses the item title as the keyword.
        if (item.link.isNotBlank() && item.link != "1") {
            ArticleDetailsActivity.start(
                requireActivity(),
                GsonUtils.toJson(ArticleEntityItem(item.cover, item.title, item.link))
            )
        } else {
            RepairCenterActivity.start(
                requireContext(),
                RepairCenterActivity.Mode.DOCUMENT,
                item.title
            )
        }
    }

    private fun dp(dp: Int): Int {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel. For example,
        // 8dp at density 1.3125 gives 10.5 + 0.5 = 11.
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    private fun hideKeyboard() {
        // With the safe cast, a missing service makes the hide call a no-op, but the field still
        // loses focus on the next line.
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(binding.etKeyword.windowToken, 0)
        binding.etKeyword.clearFocus()
    }

}
