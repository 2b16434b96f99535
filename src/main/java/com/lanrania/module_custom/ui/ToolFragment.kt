/*
 * Builds the tools tab in code: for each mode and title pair it adds a card-styled TextView to the
 * binding's container, and tapping one starts RepairToolActivity in that mode.
 */
package com.lanrania.module_custom.ui

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.lanrania.lib_base.fragment.BaseFragment
import com.lanrania.module_custom.R
import com.lanrania.module_custom.databinding.FragmentToolLayoutBinding
import com.lanrania.module_custom.ui.activity.RepairToolActivity

/**
 * The tools tab: one entry per tool, named as the tool's own header names it.
 */
class ToolFragment : BaseFragment<FragmentToolLayoutBinding>() {

    /**
     * The order here is the order on screen.
     */
    private val tools = listOf(
        RepairToolActivity.Mode.COST to "维修费用估算器",
        RepairToolActivity.Mode.QUOTE to "工时/报价模板",
        RepairToolActivity.Mode.UNIT to "单位换算工具",
        RepairToolActivity.Mode.AC_PRESSURE to "空调压力参考",
        RepairToolActivity.Mode.ELECTRIC to "电路基础计算器",
        RepairToolActivity.Mode.RECORD to "VIN/型号记录本",
        RepairToolActivity.Mode.CHECKLIST to "维修检查清单",
        RepairToolActivity.Mode.WARRANTY to "质保到期计算器",
    )

    override fun createViewBinding(): FragmentToolLayoutBinding {
        return FragmentToolLayoutBinding.inflate(layoutInflater)
    }

    override fun initView(rootView: View) {
        val padding = dp(16)
        // Runs on each view creation against a freshly inflated container, so entries are added
        // once per view.
        tools.forEach { (mode, title) ->
            val entry = TextView(requireContext()).apply {
                text = title
                textSize = 16f
                setTextColor(resources.getColor(R.color.repair_text, null))
                setBackgroundResource(R.drawable.repair_card_bg)
                setPadding(padding, padding, padding, padding)
                // Each listener captures its own mode, so every card opens its own tool.
                setOnClickListener { RepairToolActivity.start(requireContext(), mode) }
            }
            binding.toolContainer.addView(
                entry,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = dp(10) }
            )
        }
    }

    /**
     * All content is built in initView; there is nothing to load.
     */
    override fun initData() = Unit

    /**
     * Converts dp to pixels, rounding to the nearest pixel: 10 dp at density 2.75 is 27.5, plus
     * 0.5 gives 28.0, which becomes 28.
     */
    private fun dp(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()
}
