package de.ralnevex.findmyphone

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_PHONE_NUMBERS
import android.Manifest.permission.READ_PHONE_STATE
import android.app.job.JobScheduler
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import de.ralnevex.findmyphone.ui.prefs
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply { start() }
    private val url = "http://localhost:${server.address.port}"
    private lateinit var controller: ActivityController<MainActivity>

    /** The factory keeps the first test's Application in a static field; a real process has just one. */
    @Before
    fun open() {
        ReflectionHelpers.setStaticField(AndroidViewModelFactory::class.java, "_instance", null)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun stopServer() = server.stop(0)

    /** The screen's nodes with their texts, after what is due on the main thread and a frame to draw. */
    private fun nodes() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)).let {
        val content = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (content.getChildAt(0) as ViewRootForTest).semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).map { node ->
            node.config to (node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))).map { it.text }
        }
    }

    private fun shows(start: String) = nodes().any { node -> node.second.any { it.startsWith(start) } }

    /** The node that shows [text], or the field labelled with it. */
    private fun node(text: String) = nodes().first { text in it.second }.first

    private fun click(text: String) = node(text)[SemanticsActions.OnClick].action!!()

    private fun type(label: String, value: String) = node(label)[SemanticsActions.SetText].action!!(AnnotatedString(value))

    private fun pair(serverUrl: String = url, deviceId: String = "phone-1", deviceToken: String = "secret") {
        type("Server-Adresse", serverUrl)
        type("Geräte-ID", deviceId)
        type("Geräte-Token", deviceToken)
        click("Einrichten und los geht's")
    }

    /** Waits up to ten seconds for work on other threads, such as the update's download. */
    private fun waitFor(done: () -> Boolean) {
        repeat(200) {
            if (done()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    private fun installer() = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }

    private fun serve(path: String, answer: (HttpExchange) -> Pair<Int, String>) = server.createContext(path) {
        val (status, body) = answer(it)
        it.sendResponseHeaders(status, body.length.toLong())
        it.responseBody.use { out -> out.write(body.toByteArray()) }
    }

    private fun setLocation(latitude: Double, longitude: Double) {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            GPS_PROVIDER,
            Location(GPS_PROVIDER).also { it.latitude = latitude; it.longitude = longitude; it.time = System.currentTimeMillis() },
        )
    }

    /** The README's start command: prints the screen's texts and writes target/screen.png. With
     * -Dserver=<address> -Ddevice=<id>:<token> it first pairs, reports the location 52.52, 13.4 once
     * and looks for an update. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun start() {
        assertTrue(shows("FindMyPhone einrichten"))
        System.getProperty("server")?.let { server ->
            val (id, token) = System.getProperty("device").split(":")
            pair(server, id, token)
            setLocation(52.52, 13.4)
            LocationJob.report(app)
            println("Meldung: ${app.prefs().getString(LocationJob.STATUS, null)}")
            click("Nach Update suchen")
            waitFor { installer()?.also { println("Installer: ${it.data}") } != null || shows("Keine neuere") || shows("Update-Server") }
        }
        println(nodes().flatMap { it.second }.joinToString("\n"))
        val view = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Answers the activity's next permission request as the user would; returns what it asked for. */
    private fun answer(vararg granted: Boolean): List<String> {
        val request = shadowOf(controller.get()).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        names.filterIndexed { i, _ -> granted[i] }.forEach { shadowOf(app).grantPermissions(it) }
        val results = IntArray(names.size) { if (granted[it]) 0 else -1 }
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
        shadowOf(controller.get()).receiveResult(request, 0, data.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        return names.toList()
    }

    @Test
    fun permissionChainAsksInOrderAndStopsWithoutFineLocation() {
        val foreground = listOf(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS, READ_PHONE_STATE, READ_PHONE_NUMBERS)
        assertEquals(foreground, answer(false, false, false, false))
        assertEquals(null, shadowOf(controller.get()).nextStartedActivityForResult)

        click("Berechtigungen jetzt erteilen")
        assertEquals(foreground, answer(true, false, false, false))
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), answer(true))
        val battery = shadowOf(controller.get()).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:de.ralnevex.findmyphone", battery.dataString)
    }

    @Test
    fun statusFollowsGrantsOnResumeAndHintsAutostart() {
        ShadowBuild.setManufacturer("Xiaomi")
        open()
        assertTrue(shows("Standortberechtigung fehlt noch") && shows("Hinweis für Xiaomi-Geräte"))

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        controller.pause().resume()
        assertTrue(shows("Wichtig: Solange die Akku-Optimierung") && shows("Berechtigungen jetzt erteilen"))

        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        controller.pause().resume()
        assertTrue(shows("Alles eingerichtet"))
        assertFalse(shows("Berechtigungen jetzt erteilen"))
    }

    @Test
    fun pairingNeedsEveryFieldSurvivesRestartAndSchedulesReport() {
        type("Geräte-ID", "phone-1")
        type("Geräte-Token", " ")
        assertTrue(SemanticsProperties.Disabled in node("Einrichten und los geht's"))
        pair()
        assertTrue(shows("Gerät ist eingerichtet.") && shows("Standort wird alle 15 Minuten gemeldet"))
        open()
        assertTrue(shows("Gerät ist eingerichtet."))

        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(LocationJob::class.java.name, job.service.className)
        assertEquals(15 * 60_000L, job.intervalMillis)
    }

    @Test
    fun reportSendsLastLocationAndTellsHowItWent() {
        val reports = mutableListOf<JSONObject>()
        serve("/location") {
            reports += JSONObject(it.requestBody.readBytes().decodeToString())
            (if (reports.last().getString("token") == "secret") 200 else 401) to ""
        }
        pair()
        LocationJob.report(app)
        assertTrue(shows("Noch kein Standort bekannt."))

        setLocation(52.5, 13.4)
        LocationJob.report(app)
        assertEquals("phone-1 52.5 13.4", reports.single().run { "${getString("deviceId")} ${get("latitude")} ${get("longitude")}" })
        assertTrue(shows("Standort gesendet am"))

        app.prefs().edit().putString("deviceToken", "wrong").commit()
        LocationJob.report(app)
        assertTrue(shows("Der Server hat das Geräte-Token abgelehnt."))
    }

    @Test
    fun updateInstallsOnlyNewerVersionFromReachableServer() {
        var versionCode = 1
        serve("/app/version") { 200 to """{"versionCode":$versionCode,"versionName":"2.0"}""" }
        serve("/app/apk") { 200 to "APK" }
        pair()
        click("Nach Update suchen")
        waitFor { shows("Keine neuere Version verfügbar.") }
        assertFalse(shows("Update verfügbar"))

        versionCode = 2
        click("Nach Update suchen")
        var installer: Intent? = null
        waitFor { installer().also { installer = it } != null }
        assertEquals("APK", app.contentResolver.openInputStream(installer!!.data!!)!!.readBytes().decodeToString())
        assertTrue(shows("Update verfügbar: Version 2.0"))

        server.stop(0)
        click("Nach Update suchen")
        waitFor { shows("Update-Server nicht erreichbar.") }
    }
}
