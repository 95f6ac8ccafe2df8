package com.tb.topbetgaming.versioncheck

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import com.tb.topbetgaming.BuildConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Asks the backend in the background for the latest version code; when it is newer than this
 * build's, offers the release page in a dialog. No answer, or no newer version, shows nothing.
 */
@Suppress("DEPRECATION")
class VersionCheckTask(private val activity: Activity) : AsyncTask<Void, Void, Int?>() {

    companion object {
        var BASE_URL = BuildConfig.apiendpoint
    }

    override fun doInBackground(vararg params: Void?): Int? = try {
        OkHttpClient().newCall(Request.Builder().url("$BASE_URL/version").build()).execute().use {
            if (it.isSuccessful) JSONObject(it.body()!!.string()).getJSONObject("data").getInt("versionCode") else null
        }
    } catch (e: Exception) {
        null
    }

    override fun onPostExecute(latest: Int?) {
        if (latest == null || latest <= BuildConfig.VERSION_CODE) return
        AlertDialog.Builder(activity)
            .setTitle("Update available")
            .setMessage("A new version of the app is available.")
            .setPositiveButton("Update") { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.releaseUrl)))
            }
            .show()
    }
}
