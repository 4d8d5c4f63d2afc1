package com.obnenor.app

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.rules.ExternalResource
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf

/** The port that the app's api_base_url setting names. */
const val API_PORT = 8089

/** Serves the stub API's data while a test runs, and stops Koin after it, as each test's
 * Application starts Koin again. */
class AppRule(private val serve: Boolean = true) : ExternalResource() {
    var server: HttpServer? = null

    override fun before() {
        if (serve) server = stubapi.ApiServer.start(API_PORT, File("stubs/api/data"))
    }

    override fun after() {
        server?.stop(0)
        stopKoin()
    }
}

/** Runs the main looper until [done] holds, as network calls finish on other threads. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}
