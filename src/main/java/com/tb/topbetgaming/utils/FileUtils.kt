/*
 * Holds two small UI helpers: one sets an activity's status bar to a color resource, resolved
 * through ContextCompat, and one shows a short toast.
 */
package com.tb.topbetgaming.utils

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.core.content.ContextCompat

class FileUtils {
    companion object Factory {
        fun setStatusBarColor(activity: Activity, colorRes: Int) {
            activity.window.statusBarColor = ContextCompat.getColor(activity, colorRes)
        }
    }
}

fun showToast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}
