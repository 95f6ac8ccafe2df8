package com.tb.topbetgaming

import android.os.Looper
import backend.BackendStub
import com.tb.topbetgaming.customerservice.activities.CustomerServiceActivity
import com.tb.topbetgaming.customerservice.activities.CustomerServiceListActivity
import com.tb.topbetgaming.versioncheck.VersionCheckTask
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the backend stand-in and points the app's address settings at it. Retrofit delivers its
 * callbacks on Android's main thread when the VM says it is Dalvik, as Android's does and this
 * JVM's does not: its platform is chosen once, while the VM name says so.
 */
fun startBackend() {
    val vmName = System.getProperty("java.vm.name")
    System.setProperty("java.vm.name", "Dalvik")
    try {
        Class.forName("retrofit2.Platform")
    } finally {
        System.setProperty("java.vm.name", vmName)
    }
    BackendStub.start()
    CustomerServiceActivity.RetrofitClient.BASE_URL = BackendStub.url
    CustomerServiceListActivity.RetrofitClient.BASE_URL = BackendStub.url
    VersionCheckTask.BASE_URL = BackendStub.url
}

/** Runs the main looper until [done] holds or five seconds pass; tells whether it holds. */
fun idleUntil(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
    return done()
}

/** Serves [value] under [key] of the stand-in's data while [block] runs; null removes the entry. */
fun withData(key: String, value: Any?, block: () -> Unit) {
    val saved = BackendStub.data.remove(key)
    BackendStub.data.putOpt(key, value)
    try {
        block()
    } finally {
        BackendStub.data.put(key, saved)
    }
}
