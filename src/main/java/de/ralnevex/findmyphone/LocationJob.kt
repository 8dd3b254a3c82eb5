package de.ralnevex.findmyphone

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.location.LocationManager
import de.ralnevex.findmyphone.ui.config
import de.ralnevex.findmyphone.ui.prefs
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.util.Date
import kotlin.concurrent.thread
import org.json.JSONObject

/** Reports the device's last known location to the paired server; JobScheduler runs it every 15
 * minutes, also with the app closed. */
class LocationJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        thread {
            report(this)
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters) = true

    companion object {
        /** The preference that tells how the last report went. */
        const val STATUS = "status"

        /** Replaces an earlier schedule: the job id stays. */
        fun schedule(context: Context) {
            context.getSystemService(JobScheduler::class.java)!!.schedule(
                JobInfo.Builder(1, ComponentName(context, LocationJob::class.java)).setPeriodic(15 * 60_000L).build(),
            )
        }

        fun report(context: Context) {
            val prefs = context.prefs()
            val config = prefs.config() ?: return
            val locationManager = context.getSystemService(LocationManager::class.java)!!
            // Without the location permission no location is known to this app either.
            val location = try {
                locationManager.getProviders(true).mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            } catch (e: SecurityException) {
                null
            }
            val status = if (location == null) "Noch kein Standort bekannt." else try {
                val connection = URL("${config.serverUrl}/location").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use {
                    it.write(
                        JSONObject().put("deviceId", config.deviceId).put("token", config.deviceToken)
                            .put("latitude", location.latitude).put("longitude", location.longitude)
                            .put("time", location.time).toString().toByteArray(),
                    )
                }
                when (connection.responseCode) {
                    HttpURLConnection.HTTP_OK -> "Standort gesendet am ${DateFormat.getDateTimeInstance().format(Date())}."
                    HttpURLConnection.HTTP_UNAUTHORIZED -> "Der Server hat das Geräte-Token abgelehnt."
                    else -> "Der Server meldet Fehler ${connection.responseCode}."
                }
            } catch (e: IOException) {
                "Server nicht erreichbar."
            }
            prefs.edit().putString(STATUS, status).apply()
        }
    }
}
