package com.lanrania.module_custom

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import repairstub.StubServer

/**
 * Test classes extend this: the stand-in server from stubs/ runs on loopback and every remote
 * setting points at it before the Application starts.
 */
abstract class StubEnv {
    companion object {
        val server: StubServer by lazy {
            StubServer.start(0).also { s ->
                System.setProperty("repair.code.base_url", s.url())
                System.setProperty("repair.source.base_url", s.url())
                System.setProperty("coze.base_url", s.url() + "v3/")
                System.setProperty("tianapi.base_url", s.url())
                System.setProperty("tianapi.key", "stub-tianapi-key")
                System.setProperty("adconfig.base_url", s.url())
            }
        }

        @BeforeClass
        @JvmStatic
        fun startStubs() {
            server.url()
        }

        /** Runs the main looper until condition holds, while background work goes on. */
        fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
                Thread.sleep(20)
            }
        }

        /** Every text shown under view, in order. */
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString())
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        /** Measures and lays the screen out at phone size, so lists have their row views. */
        fun layOut(activity: Activity) {
            shadowOf(Looper.getMainLooper()).idle()
            val decor = activity.window.decorView
            repeat(2) {
                decor.measure(
                    View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
                )
                decor.layout(0, 0, 1080, 1920)
            }
        }

        /** Taps the row of the repair center's list whose title is title. */
        fun tapRow(activity: Activity, title: String) {
            layOut(activity)
            val list = activity.findViewById<RecyclerView>(R.id.rvContent)!!
            (0 until list.childCount).map(list::getChildAt)
                .first { it.findViewById<TextView>(R.id.tvTitle).text.toString() == title }
                .performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }

        fun screenText(activity: Activity): String = texts(activity.window.decorView).joinToString("\n")

        /** Starts the activity that from has just asked for, the way the system would. */
        inline fun <reified T : Activity> next(from: Activity): T {
            val intent: Intent = shadowOf(from).nextStartedActivity
                ?: throw AssertionError("${from.javaClass.simpleName} started nothing")
            if (intent.component?.className != T::class.java.name) {
                throw AssertionError("started ${intent.component?.className}, not ${T::class.java.name}")
            }
            return Robolectric.buildActivity(T::class.java, intent).setup().get()
        }
    }
}
