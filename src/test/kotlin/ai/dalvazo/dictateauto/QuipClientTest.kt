package ai.dalvazo.dictateauto

import android.os.Looper
import java.io.File
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class QuipClientTest {
    private val app = startPhone()
    private var polls = 0
    private val server = startWebLayer {
        when (it.path) {
            "/quip" -> json("""{"audioUrl": "${BuildConfig.QUIP_URL}/quip/1"}""")
            "/quip/1" -> if (polls++ == 0) MockResponse().setResponseCode(404) else MockResponse().setBody("Nice one")
            else -> MockResponse().setResponseCode(404)
        }
    }

    @After
    fun stopServer() = server.shutdown()

    /** Runs the blocking call off the main thread while the main looper plays the audio. */
    private fun fetchAndPlay(summary: String) {
        val call = Thread { QuipClient.fetchAndPlay(app, summary) }.apply { start() }
        while (call.isAlive) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            call.join(50)
        }
    }

    /** Job 6: the summary goes to the quip server, whose audio is polled, played and deleted. */
    @Test
    fun quipIsPolledPlayedAndDeleted() {
        AppState.carConnected = true
        val played = mutableListOf<String>()
        val quipFiles = { app.cacheDir.listFiles()!!.filter { it.name.startsWith("quip-") } }
        // The player is handed the downloaded file: it exists while the data source is set.
        ShadowMediaPlayer.setMediaInfoProvider {
            played += quipFiles().map { it.readText() }
            ShadowMediaPlayer.MediaInfo(500, 0)
        }
        fetchAndPlay("Groceries")

        val post = server.takeRequest()
        assertEquals("/quip", post.path)
        assertEquals("Groceries", JSONObject(post.body.readUtf8()).getString("summary"))
        assertEquals(listOf("/quip/1", "/quip/1"), listOf(server.takeRequest().path, server.takeRequest().path))
        assertEquals(listOf("Nice one"), played)
        assertEquals(emptyList<File>(), quipFiles())
    }

    @Test
    fun nothingIsSentWithoutCarOrPhoneApp() {
        fetchAndPlay("Groceries")
        assertEquals(0, server.requestCount)
    }
}
