/*
 * Exercises SessionReplayInternal under Robolectric against a LocalReplayServer. Each test builds
 * a replay over an activity holding a label and a text field that reads "secret", waits until the
 * expected events appear in its storage, then flushes and inspects what the server received. setUp
 * must run before any replay exists: it points the config URL at the local server and rewires
 * curtains' window list. tearDown shuts down every replay that replay() created, then closes the
 * server.
 */
package com.amplitude.android.sessionreplay

import android.app.Activity
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.amplitude.Sampler
import com.amplitude.android.sessionreplay.config.MaskLevel
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import com.amplitude.android.sessionreplay.config.RecordLogLevel
import com.amplitude.android.sessionreplay.config.RecordLogOptions
import com.amplitude.android.sessionreplay.config.RemotePrivacyConfig
import com.amplitude.android.sessionreplay.config.SessionReplayConfig
import com.google.gson.JsonObject
import curtains.Curtains
import com.google.gson.JsonParser
import java.time.Duration
import kotlinx.coroutines.isActive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SessionReplayTest {
    private val server = LocalReplayServer()
    private val replays = mutableListOf<SessionReplayInternal>()
    private lateinit var activity: Activity
    private lateinit var layout: LinearLayout
    private lateinit var label: TextView
    private lateinit var field: EditText

    @Before
    fun setUp() {
        // Set before any replay is built, so each replay fetches its remote config from the local
        // server.
        System.setProperty("sessionreplay.configUrl", server.configUrl)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        label = TextView(activity).apply { text = "Ready" }
        field = EditText(activity).apply { setText("secret") }
        layout = LinearLayout(activity).apply {
            // -2 is LayoutParams.WRAP_CONTENT for both width and height.
            addView(label, LinearLayout.LayoutParams(-2, -2))
            addView(field)
        }
        activity.setContentView(layout)
        // curtains keeps the window list of the first WindowManagerGlobal it saw; Robolectric makes one per test
        val spyList = ReflectionHelpers.getField<ArrayList<View>>(ReflectionHelpers.callInstanceMethod(Curtains, "getRootViewsSpy"), "delegatingViewList")
        val global = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.WindowManagerGlobal"), "getInstance")
        // The current windows are copied before spyList is cleared, in case both lists are the
        // same object and clearing would also empty the source.
        val views = ArrayList(ReflectionHelpers.getField<ArrayList<View>>(global, "mViews"))
        spyList.clear()
        spyList.addAll(views)
        // Installing the spy list as mViews makes curtains see this test's windows, including the
        // activity's decor view.
        ReflectionHelpers.setField(global, "mViews", spyList)
    }

    @After
    fun tearDown() {
        replays.forEach { it.shutdown() }
        server.close()
    }

    /**
     * Every replay is recorded in replays so that tearDown can shut it down. Device "device" with
     * session 1 puts its events under the storage key "device/1".
     */
    private fun replay(
        sampleRate: Number = 1,
        privacy: PrivacyConfig = PrivacyConfig(),
        bandwidth: Int? = null,
        logs: RecordLogOptions = RecordLogOptions(),
        url: String = server.url,
    ) = SessionReplayInternal(
        "key", activity, "device", 1, sampleRate = sampleRate, serverUrl = url, bandwidthLimitBytes = bandwidth,
        privacyConfig = privacy, library = "test/1", recordLogOptions = logs,
    ).also { replays += it }

    /**
     * Polls until() for up to 100 rounds, each advancing the main looper by 20 ms and sleeping 50
     * ms, which is 2 s of looper time. With the default until() it simply lets all 100 rounds
     * pass.
     */
    private fun idle(until: () -> Boolean = { false }): Boolean {
        // The clock moves slower than real time, so that a busy machine doesn't age a snapshot past 500 ms.
        repeat(100) {
            if (until()) return true
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(50)
        }
        return until()
    }

    /**
     * A stored line holds a prefix, a space, then the event JSON; only the part after the first
     * space is parsed.
     */
    private fun stored(r: SessionReplayInternal, key: String = "device/1") =
        r.storage.read(key).orEmpty().map { JsonParser.parseString(it.substringAfter(' ')).asJsonObject }

    private fun JsonObject.type() = this["type"].asInt

    /**
     * An empty text matches any event, so the default waits only for the event type.
     */
    private fun awaitStored(r: SessionReplayInternal, type: Int, text: String = "") =
        assertTrue(idle { stored(r).any { it.type() == type && text in it.toString() } })

    private fun events(upload: LocalReplayServer.Upload) =
        JsonParser.parseString(upload.body).asJsonObject["events"].asJsonArray.map { it.asJsonObject }

    private fun uploaded(query: String) = server.uploads.filter { it.query == query }.flatMap { events(it) }

    /**
     * Returns the events of every upload so far, not only the new one, so callers see the whole
     * uploaded history.
     */
    private fun flush(r: SessionReplayInternal): List<JsonObject> {
        val count = server.uploads.size
        r.flush()
        idle { server.uploads.size > count }
        return server.uploads.flatMap { events(it) }
    }

    @Test
    fun recordsMetaAndFullSnapshotThenChangesAndUploadsThemInSequence() {
        val r = replay()
        awaitStored(r, 2)
        label.text = "Printing"
        layout.addView(Button(activity).apply { text = "Cancel" })
        layout.removeView(field)
        awaitStored(r, 3)
        // Type 5 events are left out of the order check; the last assertion shows they stay in
        // storage after the flush.
        val events = flush(r).filter { it.type() != 5 }
        assertEquals(listOf(4, 2, 3), events.map { it.type() })
        val sequence = events.map { it["seq"].asLong }
        assertEquals(sequence.sorted(), sequence)
        val change = events[2]["data"].asJsonObject
        assertTrue("Cancel" in change["adds"].toString() && "Printing" in change["attributes"].toString())
        // The single removal is the EditText removed above.
        assertEquals(1, change["removes"].asJsonArray.size())
        assertEquals("Bearer key", server.uploads[0].authorization)
        assertTrue(stored(r).all { it.type() == 5 })
    }

    @Test
    fun recordLogKeepsThresholdPerSessionAndCutsMessages() {
        // A threshold of 2 and a length of 5 mean three warnings yield only two logs, each cut
        // from "message 0" to "messa".
        val r = replay(logs = RecordLogOptions(logCountThreshold = 2, maxMessageLength = 5))
        awaitStored(r, 2)
        repeat(3) { r.recordLog(RecordLogLevel.WARN, "message $it") }
        val logs = flush(r).filter { it.type() == 6 }.map { it["data"].asJsonObject["payload"].toString() }
        assertEquals(List(2) { """{"level":"warn","payload":["messa"]}""" }, logs)
        // A new session resets the log count: the error logged after the threshold was reached
        // must still be uploaded under session 2.
        r.setSessionId(2)
        // flush runs inside the poll because one call may come before the new session's events are
        // stored.
        assertTrue(idle { r.flush(); uploaded("device_id=device&session_id=2").any { it.type() == 2 } })
        r.recordLog(RecordLogLevel.ERROR, null)
        assertTrue(idle { r.flush(); uploaded("device_id=device&session_id=2").any { it.type() == 6 && "null" in it.toString() } })
    }

    @Test
    fun sessionAndDeviceChangesStartNewReplays() {
        val r = replay()
        awaitStored(r, 2)
        assertEquals(mapOf("[Amplitude] Session Replay ID" to "device/1"), r.getSessionReplayProperties())
        r.setSessionId(2)
        r.setDeviceId("phone")
        r.setSessionAndDeviceId(3, "tablet")
        r.setCustomSessionId("custom")
        // The last calls win: device "tablet" and the custom id replace the numeric session 3.
        assertEquals(mapOf("[Amplitude] Session Replay ID" to "tablet/custom"), r.getSessionReplayProperties())
        assertTrue(idle { r.flush(); uploaded("device_id=tablet&session_id=custom").count { it.type() != 5 } >= 2 })
        assertEquals(listOf(4, 2), uploaded("device_id=tablet&session_id=custom").filter { it.type() != 5 }.take(2).map { it.type() })
        // Once stopped, the replay reports no session properties.
        r.stop()
        idle()
        assertTrue(r.getSessionReplayProperties().isEmpty())
    }

    @Test
    fun optOutAndDeviceLossDiscardQueuedReplay() {
        val r = replay()
        awaitStored(r, 2)
        r.setOptOut(true)
        // Opting out deletes everything queued, and properties become empty.
        assertTrue(idle { r.storage.keys().isEmpty() })
        assertTrue(r.getSessionReplayProperties().isEmpty())
        r.setOptOut(false)
        awaitStored(r, 2)
        val uploads = server.uploads.size
        // Losing the device id empties storage, and later view changes are neither stored nor
        // uploaded.
        r.setDeviceId(null)
        assertTrue(idle { r.storage.keys().isEmpty() })
        label.text = "Gone"
        idle()
        assertTrue(r.storage.keys().isEmpty() && server.uploads.size == uploads)
    }

    @Test
    fun remoteMaskLevelWinsOverLocal() {
        val r = replay(privacy = PrivacyConfig(MaskLevel.LIGHT))
        awaitStored(r, 2, "secret")
        r.setPrivacyConfig(PrivacyConfig(MaskLevel.CONSERVATIVE))
        awaitStored(r, 3, "*****")
        // The remote MEDIUM level replaces the local CONSERVATIVE one, so the label text "Ready"
        // shows up again.
        r.onConfigChangedHandler(SessionReplayConfig(null, null), SessionReplayConfig(RemotePrivacyConfig(MaskLevel.MEDIUM), null))
        awaitStored(r, 3, "Ready")
        r.setPrivacyConfig(PrivacyConfig(MaskLevel.LIGHT))
        label.text = "Done"
        awaitStored(r, 3, "Done")
        // Although LIGHT is set locally after the remote level, no type-3 event reveals "secret",
        // so the remote level still holds.
        assertTrue(stored(r).filter { it.type() == 3 }.none { "secret" in it.toString() })
    }

    @Test
    fun samplingStorageLimitAndBandwidthThrottleHold() {
        // At a rate of 0.25, about 100 of 400 ids are expected to be kept; the range allows for
        // spread. The next line checks that the same id always gets the same decision.
        val kept = (1..400).count { Sampler(0.25).isSampled(it.toString()) }
        assertTrue(kept in 60..140)
        assertEquals(Sampler(0.25).isSampled("7"), Sampler(0.25).isSampled("7"))
        assertTrue(replay(sampleRate = 0).getSessionReplayProperties().isEmpty())

        // With a 100-byte bandwidth limit and the throttler's field set, the flush must upload
        // nothing while events remain stored.
        val r = replay(bandwidth = 100)
        r.bandwidthThrottler.a = true
        awaitStored(r, 2)
        flush(r)
        assertTrue(server.uploads.isEmpty() && r.bandwidthThrottler.e > 0 && stored(r).isNotEmpty())

        // A 300-byte limit keeps the change out of storage; raising it to 1 GiB (1 shl 30) lets
        // the next change through.
        r.storageLimitBytes = 300
        label.text = "Over the limit"
        idle()
        assertFalse(stored(r).any { "Over the limit" in it.toString() })
        r.storageLimitBytes = 1L shl 30
        label.text = "Within"
        awaitStored(r, 3, "Within")
    }

    @Test
    fun stopEndsCaptureAndShutdownDetaches() {
        val r = replay()
        awaitStored(r, 2)
        r.stop()
        label.text = "Stopped"
        idle()
        assertFalse(stored(r).any { it.type() == 3 })
        // After restarting, the label text changed while stopped is captured.
        r.start()
        awaitStored(r, 3, "Stopped")
        r.shutdown()
        assertTrue(r.replayState.decorViews.isEmpty())
        // isActive comes from kotlinx.coroutines, so shutdown has to cancel the replay's coroutine
        // scope.
        assertFalse(r.isActive)
        val uploads = server.uploads.size
        r.flush()
        idle()
        assertEquals(uploads, server.uploads.size)
    }

    @Test
    fun failedUploadKeepsEventsForTheNextFlush() {
        // Uploads to this URL are expected to fail, so the events must stay stored for the flush
        // that follows.
        val r = replay(url = "http://127.0.0.1:1/track")
        awaitStored(r, 2)
        r.flush()
        idle()
        assertTrue(stored(r).isNotEmpty())
        r.setServerUrl(server.url)
        assertEquals(listOf(4, 2), flush(r).map { it.type() }.filter { it != 5 })
    }

    @Test
    fun invalidSessionIdRecordsNothing() {
        val r = replay()
        // Session id 0 starts no replay: there are no properties and nothing is stored under
        // "device/0".
        r.setSessionId(0)
        idle()
        assertTrue(r.getSessionReplayProperties().isEmpty() && stored(r, "device/0").isEmpty())
    }
}
