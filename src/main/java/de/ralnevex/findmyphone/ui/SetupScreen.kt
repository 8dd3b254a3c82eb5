/*
 * Renders the device setup screen and drives the permission flow that background location
 * reporting depends on. Three activity-result launchers form a chain in which each callback starts
 * the next step: the foreground permissions, then background location (API 29 and up), then the
 * battery-optimization exemption dialog. The chain starts once when the screen enters composition
 * and again whenever the user taps the permission button. It always resumes at the first missing
 * step. PermissionSection re-reads the granted state on every resume so its hint text stays
 * current. The view model's state flows decide between the update banner, the pairing form and the
 * paired status.
 */
package de.ralnevex.findmyphone.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale

private fun isFineLocationGranted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Below API 29 there is no separate background-location permission, so this returns true without
 * checking anything; on API 28 the background step is therefore always treated as done.
 */
private fun isBackgroundLocationGranted(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

/**
 * When no PowerManager is available the result is true, so the battery step counts as done and no
 * exemption dialog is ever launched.
 */
private fun isBatteryUnrestricted(context: Context): Boolean =
    context.getSystemService(PowerManager::class.java)
        ?.isIgnoringBatteryOptimizations(context.packageName) ?: true

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetupScreen(setupViewModel: SetupViewModel = viewModel()) {
    val context = LocalContext.current
    // A null config means the device is not paired yet, and this decides whether the pairing form
    // or the status block is shown below. Each emission of these flows triggers a recomposition.
    val config by setupViewModel.config.collectAsState()
    val statusText by setupViewModel.statusText.collectAsState()
    val updateInfo by setupViewModel.updateInfo.collectAsState()
    val isUpdating by setupViewModel.isUpdating.collectAsState()

    // This launcher is declared first because the later launcher callbacks capture it. Its result
    // is ignored; PermissionSection picks up the new state on the next ON_RESUME.
    val batteryOptimizationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { /* kein Rückgabewert nötig - UI prüft nach Rückkehr erneut selbst */ }

    // Diese Launcher-Referenzen werden gebraucht, um die Berechtigungen in einer festen
    // Reihenfolge abzufragen: erst "während der Nutzung" (Vordergrund), erst danach
    // "Immer erlauben".
    val backgroundLocationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { requestBatteryOptimizationIfNeeded(context, batteryOptimizationLauncher) }

    // Only the fine-location result decides whether the chain continues; notification and phone
    // results do not matter here. If fine location is denied, the chain stops and the user can
    // retry through the button.
    val foregroundPermissionsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        // Erst wenn der genaue Standort erteilt wurde, folgt die Hintergrund-Erlaubnis.
        if (results[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            requestBackgroundLocationIfNeeded(
                context,
                backgroundLocationLauncher,
                batteryOptimizationLauncher,
            )
        }
    }

    // Fragt beim Öffnen der Seite automatisch alle noch fehlenden Berechtigungen in einer festen
    // Reihenfolge an - ohne dass der Nutzer extra etwas antippen muss.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once when the screen enters composition, not on each
        // recomposition. This starts the chain automatically at whatever step is still missing.
        requestAllMissingPermissions(
            context,
            foregroundPermissionsLauncher,
            backgroundLocationLauncher,
            batteryOptimizationLauncher,
        )
    }

    Scaffold(topBar = { TopAppBar(title = { Text("FindMyPhone einrichten") }) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The banner appears only while updateInfo is non-null. The button is disabled while
            // isUpdating is true, so a second tap cannot start another update in parallel.
            updateInfo?.let { info ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Update verfügbar: Version ${info.versionName}", style = MaterialTheme.typography.titleSmall)
                    Button(onClick = { setupViewModel.startUpdate() }, enabled = !isUpdating) {
                        Text(if (isUpdating) "Wird geholt…" else "Jetzt aktualisieren")
                    }
                }
                HorizontalDivider()
            }

            PermissionSection(
                onRequestPermissions = {
                    requestAllMissingPermissions(
                        context,
                        foregroundPermissionsLauncher,
                        backgroundLocationLauncher,
                        batteryOptimizationLauncher,
                    )
                },
            )
            HorizontalDivider()

            // The delegated config property cannot be smart-cast, so it is copied to a local val
            // before the null check.
            val existingConfig = config
            if (existingConfig == null) {
                // Values reach pair already trimmed. When config becomes non-null after a
                // successful pair, the next recomposition replaces the form with the status block.
                PairingForm(onSave = { url, id, token -> setupViewModel.pair(url, id, token) })
            } else {
                Text("Gerät ist eingerichtet.", style = MaterialTheme.typography.titleMedium)
                Text(statusText, style = MaterialTheme.typography.bodyMedium)
                Text(
                    "Standort wird alle 15 Minuten gemeldet, ganz automatisch - dafür ist " +
                        "nichts weiter zu tun, auch nicht bei geschlossener App.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Uses the same view model entry point as the banner button, so a manual check
                // goes through the identical update path.
                OutlinedButton(
                    onClick = { setupViewModel.startUpdate() },
                ) { Text("Nach Update suchen") }
            }
        }
    }
}

/** Fragt nach der Hintergrund-Standort-Erlaubnis, falls sie noch fehlt; sonst direkt nach der
 * Akku-Optimierung. */
private fun requestBackgroundLocationIfNeeded(
    context: Context,
    backgroundLocationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    batteryOptimizationLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
        !isBackgroundLocationGranted(context)
    ) {
        // The callback of this launcher moves on to the battery step regardless of whether
        // background location was granted.
        backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    } else {
        // Reached on API 28 and below, or when background location is already granted, so the
        // chain skips straight to the battery step.
        requestBatteryOptimizationIfNeeded(context, batteryOptimizationLauncher)
    }
}

/** Öffnet den Systemdialog zum Deaktivieren der Akku-Optimierung, falls sie noch aktiv ist. */
private fun requestBatteryOptimizationIfNeeded(
    context: Context,
    batteryOptimizationLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    // When the app is already exempt, nothing is launched and the chain simply ends here.
    if (!isBatteryUnrestricted(context)) {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            // The package: URI tells the system dialog which app the exemption request applies to.
            data = Uri.parse("package:${context.packageName}")
        }
        batteryOptimizationLauncher.launch(intent)
    }
}

/** Fordert fehlende Berechtigungen in fester Reihenfolge an: erst Standort, Benachrichtigungen
 * und Telefon-Rechte, danach den Hintergrund-Standort und zuletzt die Akku-Optimierung. */
private fun requestAllMissingPermissions(
    context: Context,
    foregroundPermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    backgroundLocationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    batteryOptimizationLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    // Fine location acts as the gate for this branch. When it is missing, all four foreground
    // permissions are requested in one batch and the chain continues from the launcher callback.
    // When it is present, the other three are not requested again and the flow jumps to the
    // background step.
    if (!isFineLocationGranted(context)) {
        foregroundPermissionsLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS,
            ),
        )
    } else {
        // Standort-Berechtigung ist schon vorhanden - der Hintergrund-Standort kann
        // trotzdem noch offen sein.
        requestBackgroundLocationIfNeeded(
            context,
            backgroundLocationLauncher,
            batteryOptimizationLauncher,
        )
    }
}

/** Prüft den Berechtigungs-/Akkuoptimierungs-Status bei jedem Fortsetzen (z.B. zurück aus der
 * Systemeinstellung) neu und zeigt an, welche Schritte noch fehlen. */
@Composable
private fun PermissionSection(onRequestPermissions: () -> Unit) {
    val context = LocalContext.current
    // These initial values are read at first composition, and remember keeps them across
    // recompositions. After that they change only through the resume observer below.
    var fineLocationGranted by remember { mutableStateOf(isFineLocationGranted(context)) }
    var backgroundLocationGranted by remember { mutableStateOf(isBackgroundLocationGranted(context)) }
    var batteryUnrestricted by remember { mutableStateOf(isBatteryUnrestricted(context)) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so the observer is re-registered if the owner changes. onDispose
    // removes it so the state setters are not called after the section leaves composition.
    // ON_RESUME fires when the user returns from a system permission or settings dialog.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                fineLocationGranted = isFineLocationGranted(context)
                backgroundLocationGranted = isBackgroundLocationGranted(context)
                batteryUnrestricted = isBatteryUnrestricted(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Example: fine true, background true, battery false gives allGranted false and selects the
    // second message. Any case with fine or background false falls through to the last message.
    val allGranted = fineLocationGranted && backgroundLocationGranted && batteryUnrestricted
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            when {
                allGranted ->
                    "Alles eingerichtet: Standort (auch im Hintergrund) erlaubt, Akku-Optimierung " +
                        "deaktiviert. Die App kann jetzt komplett geschlossen werden - der " +
                        "Standort wird trotzdem automatisch alle 15 Minuten gemeldet."
                fineLocationGranted && backgroundLocationGranted ->
                    "Wichtig: Solange die Akku-Optimierung für diese App aktiv ist, kann Android " +
                        "den automatischen Hintergrund-Sync stoppen, sobald du die App schließt."
                else ->
                    "Standortberechtigung fehlt noch - ohne \"Immer erlauben\" funktioniert der " +
                        "automatische Hintergrund-Sync nicht."
            },
            style = MaterialTheme.typography.bodySmall,
        )
        // The button is hidden once all three checks pass, because re-running the chain would then
        // launch nothing.
        if (!allGranted) {
            Button(onClick = onRequestPermissions) { Text("Berechtigungen jetzt erteilen") }
        }
        // Manche Hersteller haben eine eigene "Autostart"-Einstellung, die sich nicht per API
        // prüfen lässt - daher nur ein Hinweis für die bekannten Hersteller.
        if (needsManufacturerAutostartHint()) {
            Text(
                "Hinweis für ${Build.MANUFACTURER}-Geräte: Zusätzlich zu den Android-" +
                    "Berechtigungen gibt es oft eine herstellereigene \"Autostart\"- oder " +
                    "\"App-Schutz\"-Einstellung (meist unter Einstellungen → Apps → FindMyPhone → " +
                    "Akku/Autostart), die FindMyPhone sonst nach einiger Zeit im Hintergrund " +
                    "trotzdem beendet.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Locale.ROOT keeps the lowercasing independent of the device language, so locale-specific case
 * rules cannot make a listed name miss its match in the set.
 */
private fun needsManufacturerAutostartHint(): Boolean =
    Build.MANUFACTURER.lowercase(Locale.ROOT) in setOf(
        "xiaomi", "huawei", "honor", "oppo", "vivo", "realme", "oneplus", "asus",
    )

@Composable
private fun PairingForm(onSave: (serverUrl: String, deviceId: String, deviceToken: String) -> Unit) {
    // The server address starts out prefilled with the scheme prefix, so the user only types the
    // rest.
    var serverUrl by remember { mutableStateOf("https://") }
    var deviceId by remember { mutableStateOf("") }
    var deviceToken by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "Lege zuerst im Web-Dashboard am PC ein Gerät an und trage die dort angezeigten Werte hier ein.",
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedTextField(
            value = serverUrl,
            onValueChange = { serverUrl = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Server-Adresse") },
        )
        OutlinedTextField(
            value = deviceId,
            onValueChange = { deviceId = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Geräte-ID") },
        )
        OutlinedTextField(
            value = deviceToken,
            onValueChange = { deviceToken = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Geräte-Token") },
        )
        // isNotBlank also rejects whitespace-only input, so entering "   " in any field keeps the
        // button disabled. On save, " abc " is passed on as "abc".
        Button(
            onClick = { onSave(serverUrl.trim(), deviceId.trim(), deviceToken.trim()) },
            enabled = serverUrl.isNotBlank() && deviceId.isNotBlank() && deviceToken.isNotBlank(),
        ) { Text("Einrichten und los geht's") }
    }
}
