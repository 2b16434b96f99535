package com.lanrania.module_custom

import com.lanrania.lib_base.SwitchConfigUtils
import com.lanrania.module_custom.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : StubEnv() {

    @Test
    fun appStartsOnHomeTabAndLoadsAdConfig() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("ad config") { SwitchConfigUtils.isAiFeatureVisible() }
        val text = screenText(activity)
        assertTrue(text, text.contains("故障码") && text.contains("资料"))
    }
}
