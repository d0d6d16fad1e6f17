package ai.dalvazo.dictateauto

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    private val app = startPhone()
    private var transcript = """{"text": "Buy milk & eggs <today>"}"""
    private val answers = mutableMapOf(
        "/api/summarize" to json("""{"summary": "Groceries", "action_items": ["milk"], "key_topics": ["food"]}"""),
        "/api/memory" to json("{}"),
        "/api/send" to json("""{"success": true}"""),
    )
    private val server = startWebLayer {
        if (it.path == "/api/transcribe") json(transcript) else answers[it.path] ?: MockResponse().setResponseCode(404)
    }

    @After
    fun stopServer() = server.shutdown()

    private fun queue(name: String) = File(AppState.queueDir(app), name).apply { writeText("audio") }

    private fun received(): List<RecordedRequest> =
        generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.toList()

    private fun RecordedRequest.json() = JSONObject(body.readUtf8())

    /** Job 5: a queued agent dictation is transcribed, summarized, saved and previewed. */
    @Test
    fun sendsAQueuedDictationToTheAgent() {
        val file = queue("rec_1700000000000_95_agent.m4a")
        UploadWorker.enqueue(app)

        val requests = received()
        assertEquals(listOf("/api/transcribe", "/api/summarize", "/api/memory", "/api/send"), requests.map { it.path })
        val send = requests[3].json()
        assertEquals("telegram", send.getString("to"))
        val message = send.getString("content")
        assertTrue(message.startsWith("#DICTATION"))
        assertTrue(message.contains("Groceries"))
        assertTrue(message.contains("Buy milk &amp; eggs &lt;today&gt;"))
        assertFalse(file.exists())
        assertEquals(DictateState.Done("1:35"), AppState.state)
    }

    @Test
    fun amazonGetsOnlyTheEmailAndAFailedSendKeepsTheFile() {
        answers["/api/amazon"] = json("""{"ok": false, "results": {"email": {"ok": false, "detail": "mailbox full"}}}""")
        val file = queue("rec_1700000000000_30_amazon_p2.m4a")
        UploadWorker.enqueue(app)

        val requests = received()
        assertEquals(listOf("/api/transcribe", "/api/summarize", "/api/amazon"), requests.map { it.path })
        val email = requests[2].json()
        assertEquals("Dictation (part 2)", email.getString("title"))
        assertEquals("email", email.getJSONArray("targets").getString(0))
        assertTrue(file.exists())
        assertEquals(DictateState.Queued(1), AppState.state)
    }

    @Test
    fun summaryAndMemoryFailuresStillSendThePreview() {
        transcript = JSONObject().put("text", "a".repeat(250)).toString()
        answers["/api/summarize"] = json("down", 500)
        answers["/api/memory"] = json("down", 500)
        queue("rec_1700000000000_5_agent.m4a")
        UploadWorker.enqueue(app)

        val send = received().last()
        assertEquals("/api/send", send.path)
        assertTrue(send.json().getString("content").contains("<b>Summary:</b>\n" + "a".repeat(200) + "...\n"))
        assertEquals(DictateState.Done("0:05"), AppState.state)
    }

    @Test
    fun aSendAnswerWithoutSuccessKeepsTheFile() {
        answers["/api/send"] = json("{}")
        val file = queue("rec_1700000000000_5_agent.m4a")
        UploadWorker.enqueue(app)
        assertTrue(file.exists())
        assertEquals(DictateState.Queued(1), AppState.state)
    }

    @Test
    fun blankTranscriptIsSkippedAndABadBodyIsAnError() {
        transcript = """{"text": "  "}"""
        val blank = queue("rec_1700000000000_5_agent.m4a")
        AppState.update(DictateState.Uploading)
        UploadWorker.enqueue(app)
        assertEquals(listOf("/api/transcribe"), received().map { it.path })
        assertFalse(blank.exists())
        assertEquals(DictateState.Idle, AppState.state)

        transcript = "<html>proxy error</html>"
        val bad = queue("rec_1700000000001_5_agent.m4a")
        UploadWorker.enqueue(app)
        assertTrue(bad.exists())
        assertTrue(AppState.state is DictateState.Error)
    }
}
