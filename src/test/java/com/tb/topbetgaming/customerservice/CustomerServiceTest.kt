/*
 * Runs both customer service screens under Robolectric against the local BackendStub server, which
 * startBackend points them at before each test, and checks what the user sees and which intents a
 * tap starts. Answers arrive through callbacks on the main looper, so each test waits with
 * idleUntil before it asserts on views. withData swaps one entry of the server's data for the
 * length of a block and then restores it; this is how the tests produce null, partial and missing
 * answers.
 */
package com.tb.topbetgaming.customerservice

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStub
import com.tb.topbetgaming.R
import com.tb.topbetgaming.customerservice.activities.CustomerServiceActivity
import com.tb.topbetgaming.customerservice.activities.CustomerServiceListActivity
import com.tb.topbetgaming.idleUntil
import com.tb.topbetgaming.startBackend
import com.tb.topbetgaming.withData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CustomerServiceTest {

    /**
     * The toast both screens are expected to show when a call fails, whether from an HTTP error
     * status or from a failed connection.
     */
    private val failure = "Something went wrong.. please try again"

    @Before
    fun setUp() = startBackend()

    /**
     * Setting the class name makes the given intent, which may carry extras, name the activity
     * under test; setup() then takes it through create, start and resume.
     */
    private fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(type, intent.setClassName("com.tb.topbetgaming", type.name)).setup().get()

    private fun Activity.list() = findViewById<RecyclerView>(R.id.rv)

    /**
     * Takes the next recorded started intent, or null when none is left; each call uses one up.
     */
    private fun Activity.startedIntent() = shadowOf(this).nextStartedActivity

    @Test
    fun typesAreListedAndATapOpensTheirContacts() {
        val activity = launch(CustomerServiceActivity::class.java)
        assertEquals(ContextCompat.getColor(activity, R.color.color_red), activity.window.statusBarColor)
        // The types answer is expected to hold two entries, and the rows only appear after the
        // callback has run on the main looper.
        assertTrue(idleUntil { activity.list().childCount == 2 })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_circular).visibility)
        val first = activity.list().getChildAt(0) as TextView
        assertEquals("Deposits", first.text.toString())
        first.performClick()
        // A tap on the first type must open the contacts screen with that type's id, 7 in the
        // server data, as the int extra.
        val started = activity.startedIntent()
        assertEquals(CustomerServiceListActivity::class.java.name, started.component!!.className)
        assertEquals(7, started.getIntExtra("EXTRA_ITEM_ID", 0))
    }

    @Test
    fun bannerShowsTheGroupAndBothItsButtonAndTitleOpenIt() {
        val groupUrl = "https://t.me/players_group"
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(groupUrl))
        // Registers a handler for the group link's VIEW intent so that the link resolves; the "App
        // link" case further down has no handler and starts nothing.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .addResolveInfoForIntent(view, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
            })
        val activity = launch(CustomerServiceActivity::class.java)
        val title = activity.findViewById<TextView>(R.id.textView_vn168)
        assertTrue(idleUntil { title.text.isNotEmpty() })
        assertEquals("Players' group", title.text.toString())
        assertEquals("News and offers every day", activity.findViewById<TextView>(R.id.textView10).text.toString())
        // The arrow button and the title must start the same VIEW intent. Each startedIntent()
        // call takes one intent, so the second check sees the title's.
        activity.findViewById<View>(R.id.imageView_go_vn168).performClick()
        assertEquals(groupUrl, activity.startedIntent().dataString)
        title.performClick()
        assertEquals(groupUrl, activity.startedIntent().dataString)
    }

    @Test
    fun bannerCopesWithoutDataWithoutUrlAndWithALinkNoAppOpens() {
        // A JSON null under "group" is served as {"data":null}. The screen then gets a result with
        // no group and must hide the whole banner.
        withData("group", JSONObject.NULL) {
            val activity = launch(CustomerServiceActivity::class.java)
            val banner = activity.findViewById<View>(R.id.constraintLayout3)
            assertTrue(idleUntil { banner.visibility == View.GONE })
        }
        // A group with a title but no url: the go button must be hidden, the title still shown,
        // and a tap on the title must start nothing.
        withData("group", JSONObject().put("mainTitle", "No link")) {
            val activity = launch(CustomerServiceActivity::class.java)
            val button = activity.findViewById<View>(R.id.imageView_go_vn168)
            assertTrue(idleUntil { button.visibility == View.GONE })
            assertEquals("No link", activity.findViewById<TextView>(R.id.textView_vn168).text.toString())
            activity.findViewById<View>(R.id.textView_vn168).performClick()
            assertEquals(null, activity.startedIntent())
        }
        withData("group", JSONObject().put("mainTitle", "App link").put("url", "players://group")) {
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
            val activity = launch(CustomerServiceActivity::class.java)
            assertTrue(idleUntil { activity.findViewById<TextView>(R.id.textView_vn168).text.isNotEmpty() })
            activity.findViewById<View>(R.id.imageView_go_vn168).performClick()
            assertEquals(null, activity.startedIntent())
        }
    }

    @Test
    fun httpErrorAndUnreachableServerShowTheToast() {
        // A null value removes the "types" entry, so the server answers 404 and the screen takes
        // its HTTP error path.
        withData("types", null) {
            launch(CustomerServiceActivity::class.java)
            assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == failure })
        }
        // Clears the earlier toast, so the next wait can only succeed on a toast from the contacts
        // screen.
        ShadowToast.reset()
        // With the server stopped, the connection fails outright. The finally block restarts it on
        // the same port so that later tests still reach it.
        BackendStub.stop()
        try {
            val activity = launch(CustomerServiceListActivity::class.java, Intent().putExtra("EXTRA_ITEM_ID", 7))
            assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == failure })
            // After a failure the spinner stays visible.
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress_circular).visibility)
        } finally {
            BackendStub.start()
        }
    }

    @Test
    fun contactsOfATypeAreListedAndATapOpensTheirLink() {
        // Type 8 is expected to have exactly one contact in the server data.
        val activity = launch(CustomerServiceListActivity::class.java, Intent().putExtra("EXTRA_ITEM_ID", 8))
        assertEquals(ContextCompat.getColor(activity, R.color.color_red), activity.window.statusBarColor)
        assertTrue(idleUntil { activity.list().childCount == 1 })
        val contact = activity.list().getChildAt(0) as TextView
        assertEquals("Ben (withdrawals)", contact.text.toString())
        contact.performClick()
        val started = activity.startedIntent()
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://t.me/ben_withdrawals", started.dataString)
    }

    @Test
    fun contactsScreenWithoutExtraMakesNoRequest() {
        // Cleared first, so only the calls made during this test are counted.
        BackendStub.requests.clear()
        val activity = launch(CustomerServiceListActivity::class.java)
        // The condition never holds, so this runs the main looper for the full five seconds,
        // giving any request time to arrive.
        idleUntil { false }
        // Without EXTRA_ITEM_ID the contacts screen must not request a list, and its spinner stays
        // up.
        assertFalse(BackendStub.requests.contains("/customer-service/list"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress_circular).visibility)
    }

    @Test
    fun arrowAndBackFinishBothScreens() {
        // Each screen is checked twice, once through its back arrow and once through the back
        // dispatcher; both ways must finish it.
        for (type in listOf(CustomerServiceActivity::class.java, CustomerServiceListActivity::class.java)) {
            val byArrow = launch(type)
            byArrow.findViewById<View>(R.id.imageView_back).performClick()
            assertTrue(byArrow.isFinishing)
            val byBack = launch(type)
            byBack.onBackPressedDispatcher.onBackPressed()
            assertTrue(byBack.isFinishing)
        }
    }
}
