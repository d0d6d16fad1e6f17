/*
 * Builds the car-screen grid for the dictation app from the shared AppState. While recording it
 * shows a stop tile, while starting or uploading a status tile, and otherwise two destination
 * tiles that start RecordingService. The screen observes its own lifecycle: onStart subscribes to
 * AppState changes and starts a one-second ticker, and onStop removes both. Every state change or
 * tick ends in invalidate, which makes the car host call onGetTemplate again to rebuild the
 * template from the current state.
 */
package ai.dalvazo.dictateauto

import android.os.Handler
import android.os.Looper
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.GridItem
import androidx.car.app.model.GridTemplate
import androidx.car.app.model.ItemList
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class DictateScreen(carContext: CarContext) : Screen(carContext), DefaultLifecycleObserver {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * AppState may notify from any thread, so the listener posts invalidate to the main looper
     * instead of calling it directly.
     */
    private val stateListener: () -> Unit = {
        mainHandler.post { invalidate() }
    }

    // Ticker that keeps the elapsed-time label fresh while recording
    private val ticker = object : Runnable {
        override fun run() {
            // The ticker only reschedules itself while recording, so it stops on its own once the
            // state moves on.
            if (AppState.state is DictateState.Recording) {
                invalidate()
                mainHandler.postDelayed(this, 1_000)
            }
        }
    }

    /**
     * Adding the screen as an observer of its own lifecycle is what makes the onStart and onStop
     * below run.
     */
    init { lifecycle.addObserver(this) }

    override fun onStart(owner: LifecycleOwner) {
        AppState.addListener(stateListener)
        // Posting with no delay makes the first tick check the state right away rather than a
        // second later.
        mainHandler.post(ticker)
    }

    override fun onStop(owner: LifecycleOwner) {
        AppState.removeListener(stateListener)
        mainHandler.removeCallbacks(ticker)
    }

    override fun onGetTemplate(): Template {
        val state = AppState.state

        val recording = state is DictateState.Recording
        if (recording) {
            // Removing before reposting keeps at most one tick pending, even when both the state
            // listener and the ticker trigger redraws.
            mainHandler.removeCallbacks(ticker)
            mainHandler.postDelayed(ticker, 1_000)
        }

        val list = when {
            recording -> singleList(stopItem(state))
            state is DictateState.Starting -> singleList(
                infoItem("Starting…", "→ ${Dest.label(state.dest)}", R.drawable.ic_mic, CarColor.BLUE)
            )
            state is DictateState.Uploading -> singleList(
                infoItem("Uploading…", "Transcribing and sending", R.drawable.ic_upload, CarColor.YELLOW)
            )
            else -> destinationTiles(state)
        }

        return GridTemplate.Builder()
            .setTitle("Dictate Auto")
            .setHeaderAction(Action.APP_ICON)
            .setSingleList(list)
            .build()
    }

    // ── Item builders ─────────────────────────────────────────────────────────

    private fun singleList(item: GridItem): ItemList =
        ItemList.Builder().addItem(item).build()

    /** Two big tiles: tap either one to start recording to that destination. */
    private fun destinationTiles(state: DictateState): ItemList {
        val pending = AppState.queuedFiles(carContext).size
        // Explicit Done, Queued and Error states win over the pending-file count, so an error
        // hides how many files are waiting; error text is cut to 40 characters.
        val statusLine = when {
            state is DictateState.Done -> "Sent ✓ ${state.durationLabel}"
            state is DictateState.Queued -> "${state.count} saved — will sync"
            state is DictateState.Error -> state.message.take(40)
            pending > 0 -> "$pending saved — will sync"
            else -> null
        }

        val tile1 = DictatePrefs.tile1(carContext)
        val tile2 = DictatePrefs.tile2(carContext)
        // Only the first tile carries the status line; the second always reads "Tap to record".
        val sub = statusLine ?: "Tap to record"

        return ItemList.Builder()
            .addItem(startTile(tile1, sub, CarColor.BLUE))
            .addItem(startTile(tile2, "Tap to record", CarColor.YELLOW))
            .build()
    }

    private fun startTile(dest: String, text: String, tint: CarColor): GridItem =
        GridItem.Builder()
            .setTitle("Dictate → ${Dest.label(dest)}")
            .setText(text)
            .setImage(
                CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.ic_mic))
                    .setTint(tint)
                    .build(),
                GridItem.IMAGE_TYPE_LARGE
            )
            .setOnClickListener { RecordingService.start(carContext, dest) }
            .build()

    private fun stopItem(state: DictateState.Recording): GridItem {
        // The elapsed time is in whole seconds, for example a start 65,400 ms ago gives 65. If the
        // clock now reads earlier than startedAtMs, the value is clamped to 0.
        val elapsedSec = (System.currentTimeMillis() - state.startedAtMs) / 1000
        val label = AppState.formatDuration(if (elapsedSec < 0) 0 else elapsedSec)

        return GridItem.Builder()
            .setTitle("Stop — → ${Dest.label(state.dest)}")
            .setText(label)
            .setImage(
                CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.ic_stop))
                    .setTint(CarColor.RED)
                    .build(),
                GridItem.IMAGE_TYPE_LARGE
            )
            .setOnClickListener { RecordingService.stop(carContext) }
            .build()
    }

    /**
     * The click listener does nothing, so status tiles stay inert while still being built as
     * tappable grid items.
     */
    private fun infoItem(title: String, text: String, icon: Int, tint: CarColor): GridItem =
        GridItem.Builder()
            .setTitle(title)
            .setText(text)
            .setImage(
                CarIcon.Builder(IconCompat.createWithResource(carContext, icon))
                    .setTint(tint)
                    .build(),
                GridItem.IMAGE_TYPE_LARGE
            )
            .setOnClickListener { /* non-interactive */ }
            .build()
}
