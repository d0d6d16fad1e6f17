/*
 * Each test starts from a fresh phone through startPhone. The first test connects a car with
 * connectCar and reads the last GridTemplate the host was handed. The second test builds the car
 * service directly and inspects only the host validator it creates.
 */
package ai.dalvazo.dictateauto

import androidx.car.app.model.GridItem
import androidx.car.app.validation.HostValidator
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInMicrophone::class])
class DictateCarAppServiceTest {
    private val app = startPhone()

    /** Job 1: the car connects and is shown two destination tiles and a status line. */
    @Test
    fun carConnectsToTwoTiles() {
        val car = connectCar(app)
        val grid = car.lastGrid()
        assertEquals("Dictate Auto", grid.title.toString())
        val tiles = grid.singleList!!.items.map { it as GridItem }
        assertEquals(listOf("Dictate → Agent", "Dictate → Amazon"), tiles.map { it.title.toString() })
        assertEquals("Tap to record", tiles[0].text.toString())

        // Queue file names follow rec_<time>_<seconds>_<dest>.m4a, and only their count matters to
        // the status line.
        File(AppState.queueDir(app), "rec_1_5_agent.m4a").writeText("a")
        File(AppState.queueDir(app), "rec_2_5_amazon.m4a").writeText("b")
        // A second connection draws a new screen from the queue as it now stands, so two files
        // give "2 saved".
        val again = connectCar(app)
        assertEquals("2 saved — will sync", (again.lastGrid().singleList!!.items[0] as GridItem).text.toString())
    }

    @Test
    fun releaseBuildsAcceptOnlyTheAllowlistedHosts() {
        val service = Robolectric.buildService(DictateCarAppService::class.java).create().get()
        val validator = service.createHostValidator()
        // A release build must not hand back the validator that lets every host in.
        assertNotSame(HostValidator.ALLOW_ALL_HOSTS_VALIDATOR, validator)
        // The Android Auto host package has to be among the allowed hosts.
        assertTrue(validator.allowedHosts.containsKey("com.google.android.projection.gearhead"))
    }
}
