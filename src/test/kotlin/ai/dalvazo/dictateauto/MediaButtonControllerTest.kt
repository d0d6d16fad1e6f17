/*
 * The test drives MediaButtonController as the system would. It activates the idle session, sends
 * a play-pause key through the session's binder stub, and checks which RecordingService intent was
 * started. Because the framework maps play-pause to play or pause from the session's playback
 * state, the test calls onRecordingStarted between presses.
 */
package ai.dalvazo.dictateauto

import android.content.Intent
import android.os.Looper
import android.os.ResultReceiver
import android.view.KeyEvent
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MediaButtonControllerTest {
    private val app = startPhone()

    /** Delivers the button as the system does, through the session's callback binder. */
    private fun pressPlayPause() {
        val button = Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        // The session's private mCbStub field is read by reflection so the key can enter through
        // onMediaButton rather than by calling the callback directly.
        val stub = ReflectionHelpers.getField<Any>(MediaButtonController.session, "mCbStub")
        stub.javaClass.getMethod(
            "onMediaButton", String::class.java, Int::class.java, Int::class.java,
            Intent::class.java, Int::class.java, ResultReceiver::class.java,
        ).invoke(stub, "com.android.car", 0, 0, button, 0, null)
        // Idling the main looper lets the callback, which is posted there, run before the test
        // reads the started service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Job 8: play-pause starts a dictation to the default destination, then stops it. */
    @Test
    fun playPauseStartsThenStopsADictation() {
        MediaButtonController.activateIdle(app)
        pressPlayPause()
        val start = shadowOf(app).nextStartedService
        assertEquals(RecordingService.ACTION_START, start.action)
        assertEquals(DictatePrefs.defaultDest(app), start.getStringExtra(RecordingService.EXTRA_DEST))

        // The state is now PLAYING, so the same play-pause key turns into onPause, which stops the
        // recording.
        MediaButtonController.onRecordingStarted(app)
        pressPlayPause()
        assertEquals(RecordingService.ACTION_STOP, shadowOf(app).nextStartedService.action)

        MediaButtonController.release(app)
        // After release the session is null, so a later activateIdle builds a new one.
        assertNull(MediaButtonController.session)
    }
}
