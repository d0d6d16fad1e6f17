package ai.dalvazo.dictateauto

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Foreground-service microphone capture with CHUNKED rotation.
 *
 * Recording rotates into a new M4A every [MAX_CHUNK_MS]
 * (MediaRecorder.OnInfoListener, MAX_DURATION_REACHED). Each finished chunk
 * is renamed in the queue directory, stamped with the session id, and an
 * UploadWorker is kicked immediately.
 *
 * State rules:
 *  - START while Starting/Recording → ignored.
 *  - STOP while Recording → finalize chunk, enqueue upload, stopSelf.
 *  - STOP during Starting (before recorder opened) → abort cleanly, Idle.
 *  - MediaRecorder failure on start → Error state, never a crash.
 */
class RecordingService : Service() {

    private var recorder: MediaRecorder? = null
    private var tmpFile: File? = null
    private var sessionStartedAtMs = 0L        // session id: shared by all chunks
    private var sessionStartedElapsed = 0L
    private var chunkStartedElapsed = 0L
    private var chunkNo = 0                    // finished chunks in this session
    private var chunked = false                // true once any chunk rolled over
    private var starting = false
    private var dest = Dest.AGENT

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // START carries the destination, STOP finalizes, and any other or null intent just
            // stops the service.
            ACTION_START -> beginSession(Dest.normalize(intent?.getStringExtra(EXTRA_DEST)))
            ACTION_STOP -> stopSession()
            else -> stopSelfSafely()
        }
        // After a process kill the service is not recreated, so a lost session is not restarted on
        // its own.
        return START_NOT_STICKY
    }

    private fun beginSession(dest: String) {
        if (recorder != null || starting) return   // already capturing — ignore
        this.dest = dest
        starting = true
        createChannel()
        // This must run promptly after startForegroundService, before the cue delay and before the
        // recorder is opened.
        startForeground(
            NOTIF_ID,
            buildNotification(),
            // microphone foreground-service type on API 30+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0,
        )
        // Wall-clock millis serve as the session id in file names; elapsedRealtime is monotonic
        // and is used for durations.
        sessionStartedAtMs = System.currentTimeMillis()
        sessionStartedElapsed = SystemClock.elapsedRealtime()
        chunkNo = 0
        chunked = false
        AppState.update(DictateState.Starting(dest))
        // Recording opens only after the start cue has finished.
        VoiceCues.speak(this, VoiceCues.Cue.START) {
            // If STOP arrived while the cue played, starting is already false and no recorder is
            // opened.
            if (starting) openRecorder(firstChunk = true)
        }
    }

    private fun openRecorder(firstChunk: Boolean) {
        // chunkNo counts finished chunks, so the chunk being recorded is number chunkNo + 1. The
        // first one is chunk_<ms>_1.tmp.
        val tmp = File(AppState.queueDir(this), "chunk_${sessionStartedAtMs}_${chunkNo + 1}.tmp")
        var rec: MediaRecorder? = null
        try {
            @Suppress("DEPRECATION")
            rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                MediaRecorder(this) else MediaRecorder()
            rec.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(44_100)
                setAudioEncodingBitRate(96_000)
                setAudioChannels(1)
                setOutputFile(tmp.absolutePath)
                setMaxDuration(MAX_CHUNK_MS)
                setOnInfoListener { _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        onChunkBoundary()
                    }
                }
                prepare()
                start()
            }
            recorder = rec
            tmpFile = tmp
            chunkStartedElapsed = SystemClock.elapsedRealtime()
            starting = false
            MediaButtonController.onRecordingStarted(this)
            AppState.update(DictateState.Recording(sessionStartedAtMs, dest))
        } catch (e: Exception) {
            // Surface an error state instead of crashing the service.
            rec?.release()
            tmp.delete()
            recorder = null
            starting = false
            AppState.update(DictateState.Error("Recorder failed: ${e.message}"))
            stopSelfSafely()
        }
    }

    /** MAX_DURATION hit: close the chunk, open the next one, enqueue the upload. */
    private fun onChunkBoundary() {
        // This must be set before finalizing, so that the first rolled chunk is already named with
        // _p1.
        chunked = true
        finalizeCurrentChunk(minDurationSec = 0)
        // If reopening fails, the service moves to Error and stops, but the finished chunk is
        // still enqueued below.
        openRecorder(firstChunk = false)       // no cue — seamless roll
        UploadWorker.enqueue(this)             // ship the finished chunk now
    }

    /** Stop+release current recorder and rename its tmp file in the queue.
     *  Returns the chunk file, or null if it was discarded (too short/small/fail).
     *  `minDurationSec`: chunks shorter than this many seconds are discarded. */
    private fun finalizeCurrentChunk(minDurationSec: Long): File? {
        val rec = recorder ?: return null
        // The field is cleared before stopping, so a later onDestroy or STOP does not finalize the
        // same recorder twice.
        recorder = null
        // Integer division truncates, so 1999 ms gives 1 and 999 ms gives 0.
        val durationSec = (SystemClock.elapsedRealtime() - chunkStartedElapsed) / 1000
        var stopOk = true
        try {
            rec.stop()
        } catch (e: Exception) {
            stopOk = false            // stop failed → discard below
        } finally {
            rec.release()
        }
        val tmp = tmpFile
        tmpFile = null
        if (!stopOk || tmp == null || !tmp.exists() ||
            tmp.length() < 1024 || durationSec < minDurationSec
        ) {
            tmp?.delete()
            return null
        }
        chunkNo += 1
        // Filename carries the session id, duration, dest and, once chunked,
        // the part number.
        val base = "rec_${sessionStartedAtMs}_${durationSec}_$dest"
        // For example rec_<ms>_900_agent_p2.m4a for the second full 15-minute part, or
        // rec_<ms>_42_agent.m4a for a session that never rolled.
        val name = (if (chunked) "${base}_p$chunkNo" else base) + ".m4a"
        val file = File(tmp.parentFile, name)
        // If the rename fails, the .tmp file is returned instead, so the chunk still counts as
        // captured.
        return if (tmp.renameTo(file)) file else tmp
    }

    private fun stopSession() {
        MediaButtonController.onRecordingStopped(this)
        // The recorder is still null here, so there is nothing to finalize.
        if (starting && recorder == null) {
            // Aborted during the START-cue window — no recorder ever opened.
            starting = false
            AppState.update(DictateState.Idle)
            stopSelfSafely()
            return
        }
        // No session at all (a second STOP, or one after a recorder error): nothing changes.
        if (recorder == null) {
            stopSelfSafely()
            return
        }
        // A session that rolled over keeps any final chunk; a never-chunked
        // session enforces a minimum duration.
        val final = finalizeCurrentChunk(if (chunked) 0 else 1)
        // A chunked session whose last piece was discarded still goes to Uploading, because
        // earlier parts are already queued.
        if (final == null && !chunked) {
            AppState.update(DictateState.Error("Too short — nothing captured"))
            VoiceCues.speak(this, VoiceCues.Cue.TOO_SHORT)
            stopSelfSafely()
            return
        }
        AppState.update(DictateState.Uploading)
        UploadWorker.enqueue(this)
        stopSelfSafely()
    }

    private fun stopSelfSafely() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // Service destroyed mid-recording: finalize the open chunk (any
        // duration) and enqueue its upload.
        if (recorder != null) {
            finalizeCurrentChunk(minDurationSec = 0)
            UploadWorker.enqueue(this)
        }
        MediaButtonController.onRecordingStopped(this)
        super.onDestroy()
    }

    private fun createChannel() {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Recording", NotificationManager.IMPORTANCE_LOW),
        )
    }

    private fun buildNotification(): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Dictate Auto")
            .setContentText("Recording dictation → ${Dest.label(dest)}…")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_START = "ai.dalvazo.dictateauto.START"
        const val ACTION_STOP = "ai.dalvazo.dictateauto.STOP"
        const val EXTRA_DEST = "dest"
        private const val CHANNEL_ID = "recording"
        private const val NOTIF_ID = 1

        // A chunk closes every 15 min; onChunkBoundary() rolls to the next file there.
        private const val MAX_CHUNK_MS = 15 * 60_000

        fun start(context: Context, dest: String = Dest.AGENT) {
            // If the mic permission is missing, surface an error instead of
            // starting the service.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
            ) {
                AppState.update(DictateState.Error("Mic permission needed — open Dictate Auto on the phone once"))
                return
            }
            val intent = Intent(context, RecordingService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_DEST, Dest.normalize(dest))
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            // Plain startService is used here because the service is already in the foreground
            // while a session runs.
            context.startService(Intent(context, RecordingService::class.java).setAction(ACTION_STOP))
        }
    }
}
