/*
 * Chooses between a connect screen and a terminal screen from a Compose state flag, opening on the
 * terminal when Session.ptr is already non-zero. While the terminal is shown, a coroutine polls
 * the native session once a second. Each JSON notification it gets becomes a system notification,
 * and any non-empty clipboard text goes to Session.pendingClipboard. Tapping a notification
 * reopens this activity with workspace, tab and pane extras, which handleNotificationIntent turns
 * into a quoted focus command run on a background thread over the stored connection. Disconnecting
 * destroys the native session, zeroes the pointer and stops the foreground service.
 */
package dev.ixnolin.basho

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.delay
import org.json.JSONArray

class MainActivity : ComponentActivity() {

    /**
     * Backed by Compose state, so changing it recomposes the screen choice and restarts the
     * polling effect that is keyed on it.
     */
    private val showTerminal = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // On recreation, the terminal view comes back if a native session pointer still exists.
        showTerminal.value = Session.ptr != 0L
        // Covers a notification tap that launches the activity fresh; onNewIntent covers taps
        // while it is already running.
        handleNotificationIntent(intent)
        setContent {
            val scheme = darkColorScheme(background = Color(0xFF101010))

            MaterialTheme(colorScheme = scheme) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    Box(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
                        // Keyed on the flag, so the effect is cancelled and relaunched whenever
                        // the terminal is shown or hidden; while hidden it returns at once.
                        LaunchedEffect(showTerminal.value) {
                            if (!showTerminal.value) return@LaunchedEffect
                            ensureNotificationChannel()
                            while (true) {
                                // Polling ends once the session pointer has been cleared.
                                if (Session.ptr == 0L) return@LaunchedEffect
                                delay(1000)
                                // Read after the delay, so both native calls in this pass use the
                                // same pointer value.
                                val p = Session.ptr
                                // herdr 通知 (JSON 配列)
                                val json = try { BashoKit.nativeTakeNotifications(p) } catch (_: Throwable) { "[]" }
                                // A throwing call yields "[]" and unparsable text yields an empty
                                // array, so a bad poll posts nothing and the loop keeps running.
                                val arr = try { JSONArray(json) } catch (_: Exception) { JSONArray() }
                                for (i in 0 until arr.length()) {
                                    // Non-object entries are skipped, and missing keys become
                                    // empty strings; postHerdrNotification drops entries whose
                                    // message is empty.
                                    val obj = arr.optJSONObject(i) ?: continue
                                    postHerdrNotification(
                                        obj.optString("message", ""),
                                        obj.optString("workspaceId", ""),
                                        obj.optString("tabId", ""),
                                        obj.optString("paneId", "")
                                    )
                                }
                                // クリップボード
                                val clip = try { BashoKit.nativeTakeClipboardText(p) } catch (_: Throwable) { "" }
                                // Only non-empty text replaces the pending value, so an empty poll
                                // leaves the previous value in place.
                                if (!clip.isNullOrEmpty()) Session.pendingClipboard.value = clip
                            }
                        }

                        if (showTerminal.value) {
                            // Runs once each time this branch is entered, starting the foreground
                            // service alongside the terminal.
                            LaunchedEffect(Unit) {
                                if (showTerminal.value) startConnectionService()
                            }
                            TerminalScreen(
                                onDisconnect = {
                                    if (Session.ptr != 0L) {
                                        // Guarded by the non-zero check and followed by zeroing
                                        // the pointer, so a repeated disconnect does not destroy
                                        // the session twice.
                                        BashoKit.nativeDestroy(Session.ptr)
                                        Session.ptr = 0L
                                    }
                                    stopConnectionService()
                                    showTerminal.value = false
                                }
                            )
                        } else {
                            ConnectScreen(
                                onConnected = { showTerminal.value = true }
                            )
                        }
                    }
                }
            }
        }
    }

    private fun startConnectionService() {
        // On newer Android versions, the permission request is issued just before the service
        // starts.
        requestNotificationPermissionIfNeeded()
        startForegroundService(Intent(this, ConnectionService::class.java))
    }

    private fun stopConnectionService() {
        stopService(Intent(this, ConnectionService::class.java))
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so nothing is
        // requested below that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
        }
    }

    private fun ensureNotificationChannel() {
        val nm = getSystemService(NotificationManager::class.java)!!
        // The channel is created only when it is missing, so every post can call this first.
        if (nm.getNotificationChannel(NOTIF_CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                NOTIF_CHANNEL_ID, "herdr 通知", NotificationManager.IMPORTANCE_HIGH
            ).apply { description = "herdr エージェントの状態変化 (要対応 / 完了)" }
            nm.createNotificationChannel(ch)
        }
    }

    private fun postHerdrNotification(message: String, workspaceId: String, tabId: String, paneId: String) {
        if (message.isEmpty()) return
        ensureNotificationChannel()
        // "<タイトル>: <本文>" / "<タイトル>" の形式を分解
        val parts = message.split(":", limit = 2)
        val title = parts[0].trim()
        val body = parts.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }

        // The same value serves as the notification id and the PendingIntent request code, so each
        // post gets its own PendingIntent and FLAG_UPDATE_CURRENT does not overwrite an earlier
        // one's extras.
        val notifId = System.currentTimeMillis().toInt()
        val intent = Intent(this, MainActivity::class.java).apply {
            // Together, these flags route a tap to the running instance through onNewIntent when
            // it is on top, instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("workspaceId", workspaceId)
            putExtra("tabId", tabId)
            putExtra("paneId", paneId)
        }
        val pending = PendingIntent.getActivity(
            this, notifId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = Notification.Builder(this, NOTIF_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_terminal)
            .setContentTitle(title)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(Notification.PRIORITY_HIGH)
        if (body != null) builder.setContentText(body)
        getSystemService(NotificationManager::class.java)!!.notify(notifId, builder.build())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates getIntent to the newest notification intent.
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    private fun handleNotificationIntent(intent: Intent) {
        val tabId = intent.getStringExtra("tabId")
        val wsId = intent.getStringExtra("workspaceId")
        // A plain launch without either id is ignored. When both are present, the tab id wins over
        // the workspace id.
        if (tabId.isNullOrEmpty() && wsId.isNullOrEmpty()) return
        // With no stored host, there is no connection to run the focus command over.
        if (Session.connHost.isEmpty()) return
        val target = if (!tabId.isNullOrEmpty()) {
            "herdr tab focus ${shellQuote(tabId)}"
        } else {
            "herdr workspace focus ${shellQuote(wsId.orEmpty())}"
        }
        // Keeps the native call off the main thread; any failure is swallowed.
        Thread {
            try {
                BashoKit.nativeRunCommand(
                    Session.connHost, Session.connPort,
                    Session.connUser, Session.connPassword,
                    Session.connKeyPEM, Session.connHomeDir, target
                )
            } catch (_: Throwable) {}
        }.start()
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the remote shell
     * sees one literal word. For example, a'b becomes 'a'\''b'.
     */
    private fun shellQuote(value: String): String =
        "'" + value.replace("'", "'\\''") + "'"

    companion object {
        private const val NOTIF_CHANNEL_ID = "herdr"
    }
}
