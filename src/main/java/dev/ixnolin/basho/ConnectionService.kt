/*
 * Foreground service that keeps the process running during a session. Each start posts an ongoing
 * low-importance notification, and a start with a non-null intent also holds a partial wake lock
 * until the service is destroyed. The lock is created only once and is not reference counted, so
 * repeated starts keep a single lock and one release frees it. Tapping the notification reopens
 * MainActivity, bringing an existing instance to the top instead of stacking a new one.
 */
package dev.ixnolin.basho

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

class ConnectionService : Service() {
    /**
     * Null while no lock is held; acquireWakeLock sets it and releaseWakeLock clears it.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    companion object {
        private const val CHANNEL_ID = "basho_connection"
        private const val NOTIF_ID = 1
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * If startForeground throws, the service stops itself and returns START_NOT_STICKY so the
     * system does not restart it. On success, START_STICKY asks for re-creation after a kill; that
     * re-creation comes with a null intent and no session, so it stops itself without the wake lock.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            startForeground(NOTIF_ID, buildNotification())
        } catch (e: Exception) {
            Log.w("basho", "startForeground failed: $e")
            stopSelf()
            return START_NOT_STICKY
        }
        if (intent == null) { stopSelf(); return START_NOT_STICKY }
        acquireWakeLock()
        return START_STICKY
    }

    override fun onDestroy() {
        releaseWakeLock()
        super.onDestroy()
    }

    private fun acquireWakeLock() {
        if (wakeLock == null) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "basho:session").apply {
                // acquire() has no timeout, so the CPU stays awake until releaseWakeLock runs from
                // onDestroy.
                setReferenceCounted(false); acquire()
            }
        }
    }

    private fun releaseWakeLock() {
        wakeLock?.let { if (it.isHeld) it.release() }; wakeLock = null
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists has no effect, so repeating this on every start
        // does not add channels.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "SSH 接続", NotificationManager.IMPORTANCE_LOW)
        )
        val pi = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("basho")
            .setContentText("SSH 接続を維持中…")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }
}
