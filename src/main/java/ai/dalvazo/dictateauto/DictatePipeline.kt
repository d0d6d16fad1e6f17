package ai.dalvazo.dictateauto

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the transcribe+summarize+route pipeline natively on the phone
 * against the web layer.
 *
 * Steps:
 *   1. POST .m4a    -> /api/transcribe  -> { text }
 *   2. POST {text}  -> /api/summarize  -> { summary, action_items, key_topics }
 *   3. POST {..}    -> /api/memory  (OB1; non-fatal)
 *   4. POST {..}    -> /api/send with to=telegram  (the preview)
 * For the Amazon target, steps 3 and 4 are replaced by /api/amazon.
 */
object DictatePipeline {

    private val BASE = BuildConfig.BASE_URL
    private val JSON = "application/json".toMediaType()

    /**
     * The long read/write timeouts allow time to upload the audio and wait for the transcription
     * response.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Process one .m4a to completion. Throws on failure.
     * Returns the summary text, or "" if the recording transcribed to nothing
     * and was skipped.
     *
     * @param partLabel appended to the Recorded line; empty for a normal recording.
     */
    fun process(
        file: File,
        recordedAtMs: Long,
        durationSec: Long,
        dest: String,
        partLabel: String = "",
    ): String {
        val recordedAt = isoUtc(recordedAtMs)

        // 1. Transcribe
        val transcript = transcribe(file)
        // A blank transcript returns "" before summarize or any delivery runs. Callers must treat
        // "" as skipped, not as a result.
        if (transcript.isBlank()) {
            // Not a failure — the recording was just silent/unintelligible.
            return ""
        }

        // 2. Summarize. A thrown error inside the try falls back to defaults —
        //    the summary is best-effort.
        var summary = ""
        var actionItems = JSONArray()
        var keyTopics = JSONArray()
        // Any summarize failure is swallowed, including a non-2xx response or a JSON parse error.
        // Delivery then goes ahead with the fallback summary.
        try {
            val r = summarize(transcript)
            summary = r.optString("summary", "")
            actionItems = r.optJSONArray("action_items") ?: JSONArray()
            keyTopics = r.optJSONArray("key_topics") ?: JSONArray()
        } catch (_: Exception) {
            // fall through to defaults below
        }
        // This keeps the first 200 chars and adds "..." only if the transcript was cut. A 250-char
        // transcript gives 200 chars + "...".
        if (summary.isBlank()) {
            summary = transcript.take(200) + if (transcript.length > 200) "..." else ""
        }

        // Amazon target: deliver summary+transcript via the Amazon endpoint
        // and stop here — NO Telegram, NO OB1 ingest.
        if (Dest.normalize(dest) == Dest.AMAZON) {
            // This path never writes to memory or to Telegram. A failed Amazon send throws.
            sendToAmazon(transcript, summary, partLabel)
            return summary
        }

        // 3a. Save to OB1 memory (non-fatal)
        try {
            val mem = JSONObject()
                .put("transcript", transcript)
                .put("summary", summary)
                .put("action_items", actionItems)
                .put("key_topics", keyTopics)
                .put("duration_seconds", durationSec)
                .put("recorded_at", recordedAt)
            // A memory failure is swallowed, so the Telegram preview is still sent.
            postJson("$BASE/api/memory", mem)
        } catch (_: Exception) {
            // ignore — OB1 ingest is non-blocking for the voice capture flow
        }

        // 3b. Send Telegram preview
        val text = buildDictationMessage(
            transcript, summary, actionItems, keyTopics,
            recordedAt, durationSec, partLabel,
        )
        val sendBody = JSONObject()
            .put("to", "telegram")
            .put("content", text)
        val resp = postJson("$BASE/api/send", sendBody)
        // A missing "success" key counts as failure, so a 2xx with an empty body throws.
        if (!resp.optBoolean("success", false)) {
            throw ServerException("Telegram send failed: ${resp.optString("error", "unknown")}")
        }
        return summary
    }

    /**
     * Deliver a dictation via the web layer's /api/amazon endpoint
     * instead of Telegram. Here we request email only.
     */
    private fun sendToAmazon(transcript: String, summary: String, partLabel: String) {
        // partLabel is joined with no separator, so any spacing must come from the caller.
        val title = "Dictation" + partLabel
        val body = JSONObject()
            .put("summary", summary)
            .put("transcript", transcript)
            .put("title", title)
            .put("targets", JSONArray().put("email"))
            .put("slackWebhookUrl", "") // not requested
        val resp = postJson("$BASE/api/amazon", body)
        // This endpoint reports "ok", while /api/send reports "success". "error" is used only when
        // results.email is absent.
        if (!resp.optBoolean("ok", false)) {
            // Surface the per-target failure detail when present.
            val detail = resp.optJSONObject("results")
                ?.optJSONObject("email")
                ?.optString("detail", "")
                ?: resp.optString("error", "unknown")
            throw ServerException("Amazon send failed: $detail")
        }
    }

    private fun transcribe(file: File): String {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "audio",
                file.name,
                file.asRequestBody("audio/mp4".toMediaType()),
            )
            .build()
        val req = Request.Builder()
            .url("$BASE/api/transcribe")
            .post(body)
            .build()
        // The body is read before the status check, so the first 200 chars of an error response go
        // into the exception. use() closes the response.
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw ServerException("transcribe HTTP ${resp.code}: ${raw.take(200)}")
            }
            // A non-JSON success body throws JSONException, which is not an IOException.
            return JSONObject(raw).optString("text", "").trim()
        }
    }

    private fun summarize(transcript: String): JSONObject =
        postJson("$BASE/api/summarize", JSONObject().put("transcript", transcript))

    private fun postJson(url: String, payload: JSONObject): JSONObject {
        val req = Request.Builder()
            .url(url)
            .post(payload.toString().toRequestBody(JSON))
            .build()
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw ServerException("$url HTTP ${resp.code}: ${raw.take(200)}")
            }
            // A blank success body becomes {}, so the callers' opt* defaults apply.
            return if (raw.isBlank()) JSONObject() else JSONObject(raw)
        }
    }

    private fun buildDictationMessage(
        transcript: String,
        summary: String,
        actionItems: JSONArray,
        keyTopics: JSONArray,
        recordedAt: String,
        durationSeconds: Long,
        partLabel: String,
    ): String {
        // A zero or negative duration omits the "(Ns)" suffix.
        val durStr = if (durationSeconds > 0) " (${durationSeconds}s)" else ""
        val sb = StringBuilder("#DICTATION\n\n")
        sb.append("<b>Recorded:</b> $recordedAt$durStr$partLabel\n\n")
        // The message is sent as HTML, so every user-derived string goes through escapeHtml. Only
        // the markup here is literal.
        sb.append("<b>Summary:</b>\n${escapeHtml(summary)}")

        if (actionItems.length() > 0) {
            sb.append("\n\n<b>Action items:</b>\n")
            val items = (0 until actionItems.length()).map { "- ${escapeHtml(actionItems.optString(it))}" }
            sb.append(items.joinToString("\n"))
        }
        if (keyTopics.length() > 0) {
            val topics = (0 until keyTopics.length()).map { escapeHtml(keyTopics.optString(it)) }
            sb.append("\n\n<b>Topics:</b> ${topics.joinToString(", ")}")
        }
        sb.append("\n\n<b>Full transcript:</b>\n${escapeHtml(transcript)}")
        sb.append("\n\n<i>Source: voice-notes.example -- Dictate Auto (Android Auto). OB1 ingestion requires fleet-side consumer.</i>")
        return sb.toString()
    }

    /**
     * "&" must be replaced first; otherwise the entities produced for < and > would be escaped
     * again.
     */
    private fun escapeHtml(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun isoUtc(epochMs: Long): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // output is always UTC with millisecond precision.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date(epochMs))
    }

    /**
     * This extends IOException, so one IOException catch covers both network errors and bad HTTP
     * status.
     */
    class ServerException(message: String) : IOException(message)
}
