package ai.dalvazo.dictateauto

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class DictateSession : Session(), DefaultLifecycleObserver {

    override fun onCreateScreen(intent: Intent): Screen {
        // Registered here so this session gets the onStart/onStop callbacks below.
        lifecycle.addObserver(this)
        UploadWorker.enqueue(carContext)
        return DictateScreen(carContext)
    }

    /**
     * Car connected: mark live, warm the cues, claim the media-button
     * session, load prefs and honour the auto-start toggle.
     */
    override fun onStart(owner: LifecycleOwner) {
        AppState.carConnected = true
        VoiceCues.init(carContext)
        MediaButtonController.activateIdle(carContext)

        // Runs on a background thread so onStart returns without waiting for the refresh.
        // Auto-start fires only from Idle, so a start, recording or upload already in progress is
        // not replaced.
        Thread {
            // New tiles redraw the screen: a state update makes it invalidate on the main looper.
            DictatePrefs.refresh(carContext) { AppState.update(AppState.state) }
            if (DictatePrefs.autoStart(carContext) &&
                AppState.state is DictateState.Idle) {
                RecordingService.start(carContext, DictatePrefs.defaultDest(carContext))
            }
        }.start()
    }

    override fun onStop(owner: LifecycleOwner) {
        AppState.carConnected = false
        // Give up the media-button session.
        MediaButtonController.release(carContext)
    }
}
