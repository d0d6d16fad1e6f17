package ai.dalvazo.dictateauto

import android.content.Context
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Post a dictation summary to the quip server (POST /quip) and play back the
 * spoken reaction it produces through the voice stream.
 *
 * Best-effort: any failure (server unreachable, bad response, poll timeout)
 * just means no quip this time. Call from a background thread; blocks while
 * polling.
 */
object QuipClient {
    private const val POLL_INTERVAL_MS = 2_500L
    /**
     * At most 45000 / 2500 = 18 attempts, and fewer in practice because each request's own time
     * also counts against the budget.
     */
    private const val POLL_BUDGET_MS   = 45_000L
    private val JSON = "application/json".toMediaType()

    // Short timeouts so an unreachable server fails fast.
    private val postClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .build()
    // Audio downloads get a longer read timeout; POLL_BUDGET_MS bounds the
    // overall polling attempt.
    private val audioClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .build()

    fun fetchAndPlay(context: Context, summary: String, transcript: String? = null) {
        if (!AppState.voiceAllowed()) return      // master voice gate
        val note = summary.trim()
        if (note.isEmpty()) return

        // 1) Post the note
        val response = try {
            val body = JSONObject().put("summary", note).apply {
                if (!transcript.isNullOrBlank()) put("transcript", transcript)
            }
            postClient.newCall(
                Request.Builder()
                    .url("${BuildConfig.QUIP_URL.trimEnd('/')}/quip")
                    .post(body.toString().toRequestBody(JSON))
                    .build(),
            ).execute()
        } catch (e: Exception) {
            return                                 // server unreachable
        }
        try {
            val audioUrl = response.use { resp ->
                if (!resp.isSuccessful) return     // no quip, that's fine
                // use is inline, so these returns leave fetchAndPlay itself, and the response is
                // still closed. A missing body means no quip.
                JSONObject(resp.body?.string() ?: return).optString("audioUrl", "")
            }
            if (audioUrl.isBlank()) return

            // 2) Poll the audio URL until it is available
            val audioFile = try { File.createTempFile("quip-", ".m4a", context.cacheDir) } catch (e: Exception) { return }
            val deadline = System.currentTimeMillis() + POLL_BUDGET_MS
            var ready = false
            while (System.currentTimeMillis() < deadline) {
                try {
                    audioClient.newCall(Request.Builder().url(audioUrl).get().build()).execute()
                        .use { r ->
                            if (r.code == 200) {
                                val bytes = r.body?.bytes()
                                // An empty 200 body does not count as ready, so polling continues.
                                if (bytes != null && bytes.isNotEmpty()) { audioFile.writeBytes(bytes); ready = true }
                            }
                        }
                } catch (e: Exception) { /* transient — keep polling */ }
                if (ready) break
                Thread.sleep(POLL_INTERVAL_MS)
            }
            if (!ready || audioFile.length() <= 0) { audioFile.delete(); return }

            // 3) Play through the voice stream, wait for it to finish (bounded), clean up.
            val done = CountDownLatch(1)
            VoiceCues.speakFile(context, audioFile) { done.countDown() }
            // The file is deleted after the completion callback or after 20 s, whichever comes
            // first.
            done.await(20, TimeUnit.SECONDS)
            audioFile.delete()
        } catch (e: Exception) {
            // best-effort: no quip this time
        }
    }
}
