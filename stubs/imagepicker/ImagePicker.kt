/*
 * Stand-in for the image picker library (com.github.dhaval2404:imagepicker), which no registry
 * reached here serves. It has only the members the app calls: start() opens the system gallery for
 * an image, and the result comes back to the activity's onActivityResult. It neither crops,
 * compresses nor resizes: those options are accepted and not applied.
 */
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent

class ImagePicker {

    class Builder(private val activity: Activity) {
        fun crop() = this
        fun compress(maxSizeKb: Int) = this
        fun maxResultSize(width: Int, height: Int) = this
        fun galleryOnly() = this

        fun start() {
            activity.startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_CODE)
        }
    }

    companion object {
        const val REQUEST_CODE = 2404
        /** The result code of a pick that failed; its message is in the extra EXTRA_ERROR. */
        const val RESULT_ERROR = 64
        const val EXTRA_ERROR = "extra.error"

        fun with(activity: Activity) = Builder(activity)

        fun getError(data: Intent?): String = data?.getStringExtra(EXTRA_ERROR) ?: "Unknown Error"
    }
}
