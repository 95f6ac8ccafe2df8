package com.tb.topbetgaming

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStub
import com.tb.topbetgaming.customerservice.activities.CustomerServiceActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The start: does the host's part, as Android would, in Robolectric. It starts the backend
 * stand-in, points the app at it, launches the manifest's launcher activity, then the customer
 * service screen by intent, and prints what each shows. Not part of the default test run:
 * `mvn -q test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun start() {
        startBackend()
        println("Backend stand-in serving at ${BackendStub.url}")
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val lobby = Robolectric.buildActivity(launcher, launch).setup().get()
        println("${launcher.simpleName} loads ${shadowOf(lobby.findViewById<WebView>(R.id.newWebView)).lastLoadedUrl}")
        if (idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }) {
            println("Update dialog: ${shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message}")
        }

        val service = Robolectric.buildActivity(
            CustomerServiceActivity::class.java, Intent(app, CustomerServiceActivity::class.java)
        ).setup().get()
        val types = service.findViewById<RecyclerView>(R.id.rv)
        val title = service.findViewById<TextView>(R.id.textView_vn168)
        idleUntil { types.childCount > 0 && title.text.isNotEmpty() }
        println("CustomerServiceActivity types: " +
            (0 until types.childCount).joinToString { (types.getChildAt(it) as TextView).text })
        println("CustomerServiceActivity banner: ${title.text} — ${service.findViewById<TextView>(R.id.textView10).text}")
        BackendStub.stop()
    }
}
