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

    /** Starts the launcher with the config answer held until its first screen is up. */
    private fun startWithAnswerLate(): MainActivity {
        val release = server.hold("api/app/config")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        layOut(main)
        val before = main.findViewById<View>(R.id.aiRepairEntry).visibility
        release.run()
        waitFor("the answer") { main.findViewById<View>(R.id.aiRepairEntry).visibility != before }
        return main
    }

    @Test
    fun startUpConfigSetsTheSwitchesAndAnUnknownChannelHidesAi() {
        request("no_such_channel")
        // The home entry follows the late answer on the screen already shown, without a resume.
        val main = startWithAnswerLate()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.aiRepairEntry).visibility)
        // 10100 is no success: audit mode stays, no config is kept, no function is free.
        assertTrue(SwitchConfigUtils.isAuditMode())
        assertFalse(SwitchConfigUtils.checkFreeUse(1))

        // The stand-in knows no such channel (code 10001): AI hides, audit stays.
        System.setProperty("adconfig.channel", "no_such_channel")
        try {
            val hidden = startWithAnswerLate()
            assertEquals(View.GONE, hidden.findViewById<View>(R.id.aiRepairEntry).visibility)
        } finally {
            System.clearProperty("adconfig.channel")
        }
        assertFalse(SwitchConfigUtils.isAiFeatureVisible())
        assertTrue(SwitchConfigUtils.isAuditMode())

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
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the AI entry") { main.findViewById<View>(R.id.aiRepairEntry).visibility == View.VISIBLE }
        main.findViewById<View>(R.id.aiRepairEntry).performClick()
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals("该功能需开通会员后使用", ShadowToast.getTextOfLatestToast())
    }
}
