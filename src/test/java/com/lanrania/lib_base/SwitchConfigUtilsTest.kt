package com.lanrania.lib_base

import android.os.Looper
import android.view.View
import com.lanrania.module_custom.R
import com.lanrania.module_custom.RepairApp
import com.lanrania.module_custom.StubEnv
import com.lanrania.module_custom.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SwitchConfigUtilsTest : StubEnv() {

    private fun request(channel: String) {
        var onMain = false
        SwitchConfigUtils.requestAdConfig(channel) { onMain = Looper.myLooper() == Looper.getMainLooper() }
        waitFor("config for $channel") { onMain }
    }

    @Test
    fun startUpConfigSetsTheSwitchesAndAnUnknownChannelHidesAi() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val entry = controller.get().findViewById<View>(R.id.aiRepairEntry)
        waitFor("start-up config") { SwitchConfigUtils.isAiFeatureVisible() }
        controller.pause().resume()
        assertEquals(View.VISIBLE, entry.visibility)
        // 10100 is no success: audit mode stays, no config is kept, no function is free.
        assertTrue(SwitchConfigUtils.isAuditMode())
        assertFalse(SwitchConfigUtils.checkFreeUse(1))

        // The stand-in knows no such channel (code 10001): AI hides, audit stays, the block still runs.
        request("no_such_channel")
        assertFalse(SwitchConfigUtils.isAiFeatureVisible())
        assertTrue(SwitchConfigUtils.isAuditMode())
        controller.pause().resume()
        assertEquals(View.GONE, entry.visibility)

        request("audit")
        assertFalse(SwitchConfigUtils.isAuditMode())
        assertEquals(1, SwitchConfigUtils.adConfigEntity?.payment_switch)
        // payment_switch 1 alone shows no user module while no pay channel is on.
        assertFalse(SwitchConfigUtils.isShowUser())

        request(RepairApp.CHANNEL)
        assertTrue(SwitchConfigUtils.isAiFeatureVisible())
    }

    @Test
    fun unpaidGateOpensNothingAndSaysMembershipIsNeeded() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("start-up config") { SwitchConfigUtils.isAiFeatureVisible() }
        controller.pause().resume()
        controller.get().findViewById<View>(R.id.aiRepairEntry).performClick()
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        assertEquals("该功能需开通会员后使用", ShadowToast.getTextOfLatestToast())
    }
}
