package ai.dalvazo.dictateauto

import android.content.Context
import android.media.session.MediaSession
import android.media.session.PlaybackState

/**
 * Steering-wheel and headset buttons while the car is connected: play starts a dictation to the
 * default destination, pause or stop ends the running one. The playback state mirrors the
 * recorder, so play-pause does the other thing each time.
 */
object MediaButtonController {

    var session: MediaSession? = null
        private set

    fun activateIdle(context: Context) {
        val s = session ?: MediaSession(context, "DictateAuto").also { session = it }
        s.setCallback(object : MediaSession.Callback() {
            override fun onPlay() {
                val state = AppState.state
                if (state is DictateState.Starting || state is DictateState.Recording) return
                RecordingService.start(context, DictatePrefs.defaultDest(context))
            }

            override fun onPause() = RecordingService.stop(context)

            override fun onStop() = RecordingService.stop(context)
        })
        setPlaying(s, false)
        s.isActive = true
    }

    fun onRecordingStarted(context: Context) {
        session?.let { setPlaying(it, true) }
    }

    fun onRecordingStopped(context: Context) {
        session?.let { setPlaying(it, false) }
    }

    fun release(context: Context) {
        session?.release()
        session = null
    }

    private fun setPlaying(s: MediaSession, playing: Boolean) {
        s.setPlaybackState(
            PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                        PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_STOP,
                )
                .setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, 0L, 1f)
                .build(),
        )
    }
}
