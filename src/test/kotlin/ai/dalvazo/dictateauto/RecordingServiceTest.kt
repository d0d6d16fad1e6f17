package ai.dalvazo.dictateauto

import android.media.MediaRecorder
import android.os.Looper
import androidx.car.app.model.GridItem
import androidx.car.app.testing.SessionController
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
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
class RecordingServiceTest {
    private val app = startPhone()
    private val states = mutableListOf<DictateState>()
    private val listener: () -> Unit = { states += AppState.state }

    init { AppState.addListener(listener) }

    @After
    fun stopListening() { AppState.removeListener(listener) }

    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun tile(car: SessionController, n: Int) =
        car.lastGrid().singleList!!.items[n] as GridItem

    /** Taps tile [n], lets Android start the service and the start cue finish. */
    private fun startRecording(car: SessionController, n: Int = 0) {
        tile(car, n).tap()
        runStartedServices(app)
        pass(1)
    }

    private fun queued() = AppState.queuedFiles(app).map { it.name }

    /** Job 3: tap a tile, dictate, tap Stop; the recording is queued for upload. */
    @Test
    fun tapTileRecordsAndQueuesTheDictation() {
        val car = connectCar(app)
        startRecording(car)
        val stop = tile(car, 0)
        assertEquals("Stop — → Agent", stop.title.toString())
        assertEquals("0:00", stop.text.toString())
        pass(5)
        assertEquals("0:05", tile(car, 0).text.toString())
        tile(car, 0).tap()
        runStartedServices(app)

        assertTrue(queued().single().matches(Regex("rec_\\d+_5_agent\\.m4a")))
        assertEquals(DictateState.Starting(Dest.AGENT), states[0])
        assertTrue(states[1] is DictateState.Recording)
        assertEquals(DictateState.Uploading, states[2])
        // UploadWorker ran at once; with no server it keeps the file for a later run.
        assertEquals(DictateState.Queued(1), AppState.state)
    }

    @Test
    fun tooShortStopDuringCueNoMicAndSecondStart() {
        val car = connectCar(app)
        // Stop under 1 s, then a 5 s recording whose file stays under 1 KiB: nothing is kept.
        startRecording(car)
        RecordingService.stop(app)
        runStartedServices(app)
        assertEquals(DictateState.Error("Too short — nothing captured"), AppState.state)
        StandInMicrophone.words = "x"
        startRecording(car)
        pass(5)
        RecordingService.stop(app)
        runStartedServices(app)
        assertEquals(DictateState.Error("Too short — nothing captured"), AppState.state)
        assertEquals(emptyList<String>(), queued())

        // Stop while the start cue plays: back to Idle, no recorder opened.
        StandInMicrophone.last = null
        tile(car, 1).tap()
        runStartedServices(app)
        RecordingService.stop(app)
        runStartedServices(app)
        pass(1)
        assertEquals(DictateState.Idle, AppState.state)
        assertNull(StandInMicrophone.last)

        // A second START while recording is ignored.
        startRecording(car, 1)
        val recording = AppState.state
        RecordingService.start(app, Dest.AGENT)
        runStartedServices(app)
        assertEquals(recording, AppState.state)
        assertEquals(Dest.AMAZON, (recording as DictateState.Recording).dest)
    }

    @Test
    fun withoutMicPermissionNoServiceStarts() {
        val car = connectCar(startPhone(grantMic = false))
        tile(car, 0).tap()
        assertEquals(DictateState.Error("Mic permission needed — open Dictate Auto on the phone once"), AppState.state)
        assertNull(shadowOf(app).nextStartedService)
    }

    /** Job 4: every 15 minutes the recorder rolls to a new part, shipped at once. */
    @Test
    fun longDictationRollsIntoParts() {
        val server = startWebLayer { MockResponse().setResponseCode(503) }
        try {
            val car = connectCar(app)
            startRecording(car)
            pass(15 * 60)
            val mic = StandInMicrophone.last!!
            mic.infoListener.onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0)
            assertTrue(queued().single().matches(Regex("rec_\\d+_900_agent_p1\\.m4a")))
            val sent = generateSequence { server.takeRequest(1, TimeUnit.SECONDS) }
                .first { it.path == "/api/transcribe" }
            assertTrue(sent.body.readUtf8().contains("filename=\"${queued().single()}\""))
            // The next chunk opened at once, with no start cue.
            assertTrue(StandInMicrophone.last !== mic)
            assertTrue(AppState.state is DictateState.Recording)

            tile(car, 0).tap()
            runStartedServices(app)
            assertEquals(2, queued().size)
            assertTrue(queued().any { it.matches(Regex("rec_\\d+_0_agent_p2\\.m4a")) })
        } finally {
            server.shutdown()
        }
    }
}
