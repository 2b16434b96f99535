package com.lanrania.module_custom

import android.widget.TextView
import com.lanrania.lib_base.SwitchConfigUtils
import com.lanrania.module_custom.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start in its host, Robolectric (README: `mvn -q -B test -Dtest=AppStart`): the stand-in
 * server runs, the settings point at it, the Application and the launcher start, and each tab's
 * texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart : StubEnv() {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the ad config") { SwitchConfigUtils.isAiFeatureVisible() }
        listOf(R.id.tabHome, R.id.tabCar, R.id.tabTools).forEach { tab ->
            val tabView = activity.findViewById<TextView>(tab)!!
            tabView.performClick()
            waitFor("the tab's content") { activity.supportFragmentManager.fragments.any { it.isResumed } }
            println("==== ${tabView.text} ====")
            println(screenText(activity))
        }
    }
}
