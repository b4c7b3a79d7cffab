/*
 * Drives the session replay recorder end to end under Robolectric against a local test server. It
 * builds a screen with a text view, a button and an edit field, waits until the first snapshot
 * reaches storage, then changes the text, records a log line and flushes. Once the server has
 * received at least one upload, each request's query and every entry of its events array are
 * printed.
 */
package com.amplitude.android.sessionreplay

import android.app.Activity
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.amplitude.android.sessionreplay.config.RecordLogLevel
import com.google.gson.JsonParser
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Records a small screen, changes it, logs a line, flushes and prints what the local server received. */
@RunWith(RobolectricTestRunner::class)
class SessionReplayExample {
    /**
     * Each round checks the condition first, so an already true condition returns at once; with
     * the default condition all 60 rounds run, moving the looper 1.2 s in total over at least 3 s
     * of wall time.
     */
    private fun idle(until: () -> Boolean = { false }) {
        // The clock moves slower than real time, so that a busy machine doesn't age a snapshot past 500 ms.
        repeat(60) {
            if (until()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(50)
        }
    }

    @Test
    fun recordAndUpload() = LocalReplayServer().use { server ->
        System.setProperty("sessionreplay.configUrl", server.configUrl)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val greeting = TextView(activity).apply { text = "Hello" }
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(greeting, LinearLayout.LayoutParams(-2, -2))
            addView(Button(activity).apply { text = "Print" })
            addView(EditText(activity).apply { setText("secret") })
        })
        val replay = SessionReplayInternal(
            "example-key", activity, "device-1", 1_700_000_000_000L, sampleRate = 1,
            serverUrl = server.url, library = "example/1.0",
        )
        // Storage is non-empty only after the first snapshot has been written, so the text change
        // below is recorded against that earlier state.
        idle { replay.storage.size() > 0 }
        greeting.text = "Hello again"
        idle()
        replay.recordLog(RecordLogLevel.INFO, "printer connected")
        replay.flush()
        // The flush is asynchronous, so this waits, within the idle budget, until the server has
        // received something.
        idle { server.uploads.isNotEmpty() }
        for (upload in server.uploads) {
            println("POST ${server.url}?${upload.query}")
            JsonParser.parseString(upload.body).asJsonObject["events"].asJsonArray.forEach { println("  $it") }
        }
        replay.shutdown()
    }
}
