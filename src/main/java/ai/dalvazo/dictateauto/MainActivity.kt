package ai.dalvazo.dictateauto

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * The phone app: asks once for the microphone, and lets cues play while it is in front.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MIC)
        }
    }

    override fun onResume() {
        super.onResume()
        AppState.appForeground = true
    }

    override fun onPause() {
        AppState.appForeground = false
        super.onPause()
    }

    private companion object {
        const val REQUEST_MIC = 1
    }
}
