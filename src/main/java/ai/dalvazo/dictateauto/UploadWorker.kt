package ai.dalvazo.dictateauto

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.IOException

/**
 * Sends every queued recording through [DictatePipeline], in name order. A file is deleted once
 * it is sent (or skipped as blank); a network or server failure keeps it for a later run.
 */
class UploadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        for (file in AppState.queuedFiles(applicationContext)) {
            val rec = AppState.parseRec(file)
            // DictatePipeline joins the label with no separator, so it brings its own space.
            val partLabel = if (rec.part == 0) "" else " (part ${rec.part})"
            val summary = try {
                DictatePipeline.process(file, rec.recordedAtMs, rec.durationSec, rec.dest, partLabel)
            } catch (e: IOException) {
                show(DictateState.Queued(AppState.queuedFiles(applicationContext).size))
                VoiceCues.speak(applicationContext, VoiceCues.Cue.QUEUED)
                return Result.retry()
            } catch (e: Exception) {
                show(DictateState.Error(e.message ?: e.toString()))
                return Result.failure()
            }
            file.delete()
            // "" is a blank transcript that the pipeline skipped: nothing was sent.
            if (summary.isEmpty()) continue
            show(DictateState.Done(AppState.formatDuration(rec.durationSec)))
            val cue = when {
                rec.part > 0 -> VoiceCues.Cue.PART
                rec.dest == Dest.AMAZON -> VoiceCues.Cue.AMAZON
                else -> VoiceCues.Cue.AGENT
            }
            VoiceCues.speak(applicationContext, cue)
            QuipClient.fetchAndPlay(applicationContext, summary)
        }
        // Nothing left to send: the screen leaves "Uploading…".
        if (AppState.state == DictateState.Uploading) AppState.update(DictateState.Idle)
        return Result.success()
    }

    /** A part sent while the dictation goes on must not take the Stop item off the screen. */
    private fun show(state: DictateState) {
        val now = AppState.state
        if (now !is DictateState.Starting && now !is DictateState.Recording) AppState.update(state)
    }

    companion object {
        private const val WORK_NAME = "upload"

        /** Appends to a run in progress, so a file queued during it is sent too. */
        fun enqueue(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequest.from(UploadWorker::class.java),
            )
        }
    }
}
