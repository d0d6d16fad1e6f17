/*
 * With the mic denied, an activity driven through create, start and resume must request
 * RECORD_AUDIO. The test then checks that resume and pause toggle AppState.appForeground.
 */
package ai.dalvazo.dictateauto

import android.Manifest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The mic is denied here so that onCreate takes the branch that requests the permission.
     */
    private val app = startPhone(grantMic = false)

    /** Job 9: the phone app asks for the mic and lets cues play while it is in front. */
    @Test
    fun asksForTheMicAndMarksTheAppInFront() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val request = shadowOf(activity.get()).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        assertTrue(AppState.appForeground)
        // After the pause, appForeground is false again.
        activity.pause()
        assertFalse(AppState.appForeground)
    }
}
