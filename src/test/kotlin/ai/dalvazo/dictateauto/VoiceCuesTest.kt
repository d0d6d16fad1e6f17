package ai.dalvazo.dictateauto

import android.media.AudioAttributes
import android.net.Uri
import android.os.Looper
import java.io.File
import java.io.IOException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VoiceCuesTest {
    private val app = startPhone()
    private val players = mutableListOf<ShadowMediaPlayer>()
    private var done = 0

    init { ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow } }

    private fun pass() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Job 7: with the car connected, a start cue plays on the voice stream, then onDone runs. */
    @Test
    fun startCuePlaysOneVariantThenRunsOnDone() {
        AppState.carConnected = true
        VoiceCues.speak(app, VoiceCues.Cue.START) { done++ }
        val uri = players.single().sourceUri
        val variants = listOf(R.raw.cue_start_1, R.raw.cue_start_2, R.raw.cue_start_3)
            .map { Uri.parse("android.resource://${app.packageName}/$it") }
        assertTrue(uri in variants)
        assertEquals(AudioAttributes.CONTENT_TYPE_SPEECH, players.single().audioAttributes.contentType)
        assertEquals(0, done)
        pass()
        assertEquals(1, done)
    }

    @Test
    fun nothingPlaysWithoutCarOrPhoneApp() {
        VoiceCues.speak(app, VoiceCues.Cue.QUEUED) { done++ }
        assertEquals(1, done)
        assertEquals(emptyList<ShadowMediaPlayer>(), players)
    }

    @Test
    fun aFailingPlayerStillRunsOnDoneOnce() {
        AppState.appForeground = true
        val file = File(app.cacheDir, "quip.m4a").apply { writeText("x") }
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.absolutePath), IOException("unreadable"))
        VoiceCues.speakFile(app, file) { done++ }
        assertEquals(1, done)

        VoiceCues.speak(app, VoiceCues.Cue.PART) { done++ }
        players.last().invokeErrorListener(1, 0)
        pass()
        assertEquals(2, done)
    }
}
