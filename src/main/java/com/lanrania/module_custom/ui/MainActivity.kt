package com.lanrania.module_custom.ui

import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lanrania.lib_base.SwitchConfigUtils
import com.lanrania.module_custom.R
import com.lanrania.module_custom.RepairApp

/**
 * The launcher: home, car and tools tabs, each showing its fragment.
 */
class MainActivity : FragmentActivity() {

    private val tabFragments: List<() -> Fragment> = listOf(::HomeFragment, ::AutomobileFragment, ::ToolFragment)
    private var shownTab = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val tabs = listOf<TextView>(requireViewById(R.id.tabHome), requireViewById(R.id.tabCar), requireViewById(R.id.tabTools))
        tabs.forEachIndexed { index, tab -> tab.setOnClickListener { showTab(tabs, index) } }
        if (savedInstanceState == null) {
            showTab(tabs, 0)
            // The start's one config request: its answer shows the tab on screen again, so the AI
            // entries follow it. Once stopped, the tabs re-read it on resume instead.
            SwitchConfigUtils.requestAdConfig(System.getProperty("adconfig.channel", RepairApp.CHANNEL)) {
                if (!supportFragmentManager.isStateSaved) showTab(tabs, shownTab)
            }
        }
    }

    private fun showTab(tabs: List<TextView>, index: Int) {
        shownTab = index
        supportFragmentManager.beginTransaction()
            .replace(R.id.mainContainer, tabFragments[index]())
            .commit()
        tabs.forEachIndexed { tabIndex, tab ->
            val active = tabIndex == index
            tab.setBackgroundResource(if (active) R.drawable.repair_tab_active_bg else R.drawable.repair_tab_inactive_bg)
            tab.setTextColor(resources.getColor(if (active) android.R.color.white else R.color.repair_orange, null))
        }
    }
}
