package ai.dalvazo.dictateauto

import android.os.Looper
import androidx.car.app.model.GridItem
import androidx.car.app.model.GridTemplate
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.work.WorkManager
import java.time.Duration
import java.util.concurrent.Executors
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The car host example, started by README's start command (start.sh), not by the test run. It
 * plays Android Auto (app-testing) and the phone (Robolectric) around the app's own code: binds
 * DictateCarAppService, taps tile -Dexample.tile (1 or 2), lets the stand-in microphone record
 * -Dexample.text for -Dexample.seconds, taps Stop and lets UploadWorker send it to the server at
 * dictate.baseUrl. It prints each screen the car is shown.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInMicrophone::class])
class CarHostExample {
    private lateinit var car: SessionController
    private var shown = 0
    private var lastScreen = ""

    private fun printScreens() {
        val carContext = car.session.carContext as TestCarContext
        val templates = carContext.getCarService(TestAppManager::class.java).templatesReturned
        for (shownPair in templates.drop(shown)) {
            val grid = shownPair.second as GridTemplate
            val screen = "[${grid.title}] " + grid.singleList!!.items.joinToString(" | ") {
                "${(it as GridItem).title}: ${it.text}"
            }
            if (screen != lastScreen) println("car: $screen")
            lastScreen = screen
        }
        shown = templates.size
    }

    /** Lets [ms] pass on the phone's clock while real threads (prefs sync, upload) run too. */
    private fun pass(ms: Long) = repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
        printScreens()
    }

    @Test
    fun run() {
        val tile = System.getProperty("example.tile", "1").toInt()
        val seconds = System.getProperty("example.seconds", "5").toLong()
        val app = startPhone(workers = Executors.newSingleThreadExecutor())
        StandInMicrophone.words = System.getProperty("example.text", "Call the garage. Then buy milk.").padEnd(1024)

        car = connectCar(app)
        val prefs = app.getSharedPreferences("dictate_prefs", 0)
        repeat(50) { if (!prefs.contains("car_tile1")) pass(100) }
        printScreens()

        (car.lastGrid().singleList!!.items[tile - 1] as GridItem).tap()
        runStartedServices(app)
        pass(1_000 + seconds * 1_000)
        (car.lastGrid().singleList!!.items[0] as GridItem).tap()
        runStartedServices(app)

        val work = WorkManager.getInstance(app)
        // At most a minute: with the server down the upload waits to retry, and the queue shows.
        for (tick in 1..600) {
            if (work.getWorkInfosForUniqueWork("upload").get().all { it.state.isFinished }) break
            pass(100)
        }
        pass(100)
        println("car: last screen: $lastScreen")
    }
}
