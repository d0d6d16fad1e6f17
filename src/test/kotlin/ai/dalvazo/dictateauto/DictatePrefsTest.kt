/*
 * The tests serve car prefs from a local server and check three things. The session's background
 * sync redraws the tiles, auto-start depends on the synced flag, and refresh keeps its cache when
 * an answer is bad. The server's dispatcher reads the prefs and code fields at each request, so a
 * test changes the next answer simply by reassigning them.
 */
package ai.dalvazo.dictateauto

import androidx.car.app.model.GridItem
import androidx.car.app.testing.SessionController
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInMicrophone::class])
class DictatePrefsTest {
    private val app = startPhone()
    /**
     * This is the default answer: tiles swapped from their initial Agent-then-Amazon order, with
     * auto-start on.
     */
    private var prefs = """{"car": {"tile1": "amazon", "tile2": "agent", "autoStart": true}}"""
    private var code = 200
    /**
     * The lambda captures the fields, not their values, so later reassignments reach the server.
     */
    private val server: MockWebServer = startWebLayer { json(prefs, code) }

    @After
    fun stopServer() = server.shutdown()

    /** Waits for the session's background prefs sync to redraw the tiles. */
    private fun tilesAfterSync(car: SessionController): List<String> {
        // The loop polls up to 50 times, 100 ms apart, about 5 s in all. A timeout returns an
        // empty list so the assertion fails and shows it.
        repeat(50) {
            val titles = car.lastGrid().singleList!!.items.map { (it as GridItem).title.toString() }
            // Amazon on the first tile is the sign that the sync has replaced the initial order.
            if (titles[0] == "Dictate → Amazon") return titles
            Thread.sleep(100)
        }
        return emptyList()
    }

    /** Job 2: the car connects, prefs sync, and auto-start records to the default destination. */
    @Test
    fun sessionStartSyncsPrefsAndAutoStarts() {
        val car = connectCar(app)
        assertEquals(listOf("Dictate → Amazon", "Dictate → Agent"), tilesAfterSync(car))
        val started = shadowOf(app).nextStartedService
        assertEquals(RecordingService.ACTION_START, started.action)
        assertEquals(Dest.AMAZON, started.getStringExtra(RecordingService.EXTRA_DEST))
    }

    @Test
    fun withoutAutoStartNothingRecords() {
        prefs = """{"car": {"tile1": "amazon", "autoStart": false}}"""
        val car = connectCar(app)
        // With tile2 absent from the answer, the second tile also reads Amazon.
        assertEquals(listOf("Dictate → Amazon", "Dictate → Amazon"), tilesAfterSync(car))
        // This gives any background auto-start time to post its intent before the test checks that
        // none did.
        Thread.sleep(200)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun refreshCachesChangesAndKeepsTheCacheOnBadAnswers() {
        var updates = 0
        DictatePrefs.refresh(app) { updates++ }
        DictatePrefs.refresh(app) { updates++ }
        // The second refresh gets an identical answer, so the callback fires once, not twice.
        assertEquals(1, updates)
        assertEquals(Dest.AMAZON, DictatePrefs.tile1(app))
        assertEquals(Dest.AGENT, DictatePrefs.tile2(app))
        assertTrue(DictatePrefs.autoStart(app))

        prefs = "not json"
        DictatePrefs.refresh(app) { updates++ }
        prefs = """{"car": {"tile1": "agent"}}"""
        code = 500
        DictatePrefs.refresh(app) { updates++ }
        // Neither unparseable JSON nor a 500 counts as a change, so the count stays at 1.
        assertEquals(1, updates)
        // defaultDest still answers Amazon from the cache, not agent from the refused answer.
        assertEquals(Dest.AMAZON, DictatePrefs.defaultDest(app))
    }
}
