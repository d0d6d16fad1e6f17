/*
 * speak and speakFile both go through play and differ only in how the MediaPlayer gets its data
 * source. play first checks the voice gate, then builds the shared attributes through init on
 * first use, so callers need not call init beforehand. It then prepares synchronously and starts
 * the player. The player is released on completion, on error, or when any setup step throws.
 */
package ai.dalvazo.dictateauto

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Short spoken cues from res/raw, played through the voice stream. Nothing plays unless
 * [AppState.voiceAllowed]; the onDone callback runs exactly once in every case.
 */
object VoiceCues {

    /**
     * Each constant carries one or more raw resource ids, and speak picks among them with
     * random(), so a one-variant cue such as PART always sounds the same.
     */
    enum class Cue(vararg val variants: Int) {
        START(R.raw.cue_start_1, R.raw.cue_start_2, R.raw.cue_start_3),
        TOO_SHORT(R.raw.cue_short_1, R.raw.cue_short_2),
        QUEUED(R.raw.cue_queued_1, R.raw.cue_queued_2),
        AGENT(R.raw.cue_agent_1, R.raw.cue_agent_2),
        AMAZON(R.raw.cue_amazon_1, R.raw.cue_amazon_2),
        PART(R.raw.cue_part_1),
    }

    @Volatile private var attributes: AudioAttributes? = null

    /** Readies the speech audio attributes that every cue plays with. */
    fun init(context: Context) {
        if (attributes != null) return
        attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    }

    /** Plays one variant of [cue], picked at random. */
    fun speak(context: Context, cue: Cue, onDone: () -> Unit = {}) {
        // The numeric resource id goes into an android.resource URI, so the player opens the raw
        // file through the context rather than through a path.
        val uri = Uri.parse("android.resource://${context.packageName}/${cue.variants.random()}")
        play(context, onDone) { it.setDataSource(context, uri) }
    }

    fun speakFile(context: Context, file: File, onDone: () -> Unit = {}) =
        play(context, onDone) { it.setDataSource(file.absolutePath) }

    private fun play(context: Context, onDone: () -> Unit, source: (MediaPlayer) -> Unit) {
        if (!AppState.voiceAllowed()) {
            onDone()
            return
        }
        init(context)
        val called = AtomicBoolean(false)
        // Completion, error and the catch block all end in finish, and the compareAndSet lets only
        // the first of them reach onDone.
        val finish = { if (called.compareAndSet(false, true)) onDone() }
        val player = MediaPlayer()
        try {
            player.setAudioAttributes(attributes)
            source(player)
            player.setOnCompletionListener { it.release(); finish() }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener for it.
            player.setOnErrorListener { mp, _, _ -> mp.release(); finish(); true }
            player.prepare()
            player.start()
        } catch (e: Exception) {
            // A failure while setting the source, preparing or starting still frees the player and
            // still reports completion to the caller.
            player.release()
            finish()
        }
    }
}
