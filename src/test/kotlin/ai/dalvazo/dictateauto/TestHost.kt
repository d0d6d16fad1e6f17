package ai.dalvazo.dictateauto

import android.Manifest
import android.app.Application
import android.content.Intent
import android.media.MediaRecorder
import android.os.Looper
import androidx.car.app.AppInfo
import androidx.car.app.CarAppService
import androidx.car.app.ICarApp
import androidx.car.app.IOnDoneCallback
import androidx.car.app.OnDoneCallback
import androidx.car.app.model.GridItem
import androidx.car.app.model.GridTemplate
import androidx.car.app.serialization.Bundleable
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.Executor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * Stand-in microphone: when the recorder starts, [words] go into its output file. The default
 * dictation is padded with spaces to 1 KiB, which the recorder needs to keep a chunk.
 */
@Implements(MediaRecorder::class)
class StandInMicrophone : ShadowMediaRecorder() {
    @Implementation
    override fun start() {
        super.start()
        File(outputPath).writeText(words)
        last = this
    }

    companion object {
        var words = ""
        var last: StandInMicrophone? = null
    }
}

/** The phone's side: a fresh app state, WorkManager on [workers] (the calling thread), the mic granted. */
fun startPhone(grantMic: Boolean = true, workers: Executor = SynchronousExecutor()): Application {
    val app = RuntimeEnvironment.getApplication()
    AppState.update(DictateState.Idle)
    AppState.carConnected = false
    AppState.appForeground = false
    StandInMicrophone.last = null
    recordingService = null
    // Cars of an earlier test disconnect, so their screens stop listening to AppState.
    connected.forEach { it.moveToState(Lifecycle.State.DESTROYED) }
    connected.clear()
    MediaButtonController.release(app)
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
    StandInMicrophone.words = "Call the garage about the brakes.".padEnd(1024)
    if (grantMic) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    else shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    WorkManagerTestInitHelper.initializeTestWorkManager(
        app, Configuration.Builder().setExecutor(workers).build(),
    )
    return app
}

/** The web layer and quip server, on the address that BuildConfig reads; [answer] serves each request. */
fun startWebLayer(answer: (RecordedRequest) -> MockResponse): MockWebServer = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = answer(request)
    }
    start(InetAddress.getByName("127.0.0.1"), URI(BuildConfig.BASE_URL).port)
}

fun json(body: String, code: Int = 200): MockResponse = MockResponse().setResponseCode(code).setBody(body)

private val connected = mutableListOf<ScreenController>()

/** The car's side: binds the car app service, starts its session and shows its screen. */
fun connectCar(app: Application): SessionController {
    val service = Robolectric.buildService(DictateCarAppService::class.java).create().get()
    // The host first asks the bound service for the app's info (the manifest's min car API level).
    var appInfo: AppInfo? = null
    ICarApp.Stub.asInterface(service.onBind(Intent(CarAppService.SERVICE_INTERFACE))).getAppInfo(
        object : IOnDoneCallback.Stub() {
            override fun onSuccess(response: Bundleable?) { appInfo = response!!.get() as AppInfo }
            override fun onFailure(response: Bundleable) = Unit
        },
    )
    checkNotNull(appInfo) { "the car host got no app info" }
    val carContext = TestCarContext.createCarContext(app)
    val car = SessionController(service.onCreateSession(), carContext, Intent()).moveToState(Lifecycle.State.RESUMED)
    val screen = carContext.getCarService(TestScreenManager::class.java).top
    connected += ScreenController(screen).moveToState(Lifecycle.State.RESUMED)
    // The host asks for the first template itself; later ones follow the app's invalidate().
    screen.invalidate()
    return car
}

/** The driver taps [item] on the car screen. */
fun GridItem.tap() {
    onClickDelegate!!.sendClick(object : OnDoneCallback {})
    shadowOf(Looper.getMainLooper()).idle()
}

/** The last template the car host was given, after the main looper has run what is due. */
fun SessionController.lastGrid(): GridTemplate {
    shadowOf(Looper.getMainLooper()).idle()
    val carContext = session.carContext as TestCarContext
    return carContext.getCarService(TestAppManager::class.java).templatesReturned.last().second as GridTemplate
}

private var recordingService: ServiceController<RecordingService>? = null

/**
 * Android's part: hands each intent the app sent to RecordingService, created when none runs,
 * and destroys the service once it stops itself.
 */
fun runStartedServices(app: Application) {
    while (true) {
        val intent = shadowOf(app).nextStartedService ?: return
        if (intent.component?.className != RecordingService::class.java.name) continue
        val service = recordingService
            ?: Robolectric.buildService(RecordingService::class.java).create().also { recordingService = it }
        service.withIntent(intent).startCommand(0, 1)
        if (shadowOf(service.get()).isStoppedBySelf) {
            service.destroy()
            recordingService = null
        }
    }
}
