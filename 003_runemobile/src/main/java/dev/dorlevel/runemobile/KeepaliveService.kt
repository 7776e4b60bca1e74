/*
 * On each start command, the service makes sure its notification channel exists and builds an
 * ongoing, silent notification whose tap reopens the app's launch activity. It then promotes
 * itself to the foreground with that notification. If the promotion throws, the service stops
 * itself at once. Either way it returns START_NOT_STICKY, so the system does not recreate it after
 * killing it. The companion's helpers share only the fixed channel and notification IDs.
 */
package dev.dorlevel.runemobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

/**
 * "Keep session alive" support — a minimal foreground service.
 *
 * The service does no work of its own; it exists purely to hold an ongoing
 * notification while the game session is kept alive in the background.
 */
class KeepaliveService : Service() {

    /**
     * Binding is unsupported, so the service can only be started and stopped, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel(this)
        val notification = buildNotification(this)
        try {
            // On API 34 and above, the special-use foreground type is passed explicitly; older
            // releases use the two-argument call.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIF_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(NOTIF_ID, notification)
            }
            Log.i("KeepaliveService", "keepalive: foreground service started")
        } catch (t: Throwable) {
            Log.w("KeepaliveService", "keepalive: startForeground refused: ${t.message}")
            // Without this, the started service would linger without a foreground notification
            // after a refused promotion.
            stopSelf()
        }
        return Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        Log.i("KeepaliveService", "keepalive: foreground service stopped")
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "runelite_keepalive"
        private const val NOTIF_ID = 673

        private fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // When the channel already exists, this returns early, so only the first start creates
            // it.
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return
            // IMPORTANCE_LOW: visible in the shade but no sound or heads-up.
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Background session",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Shown while your game session is kept alive in the background"
                setShowBadge(false)
            }
            nm.createNotificationChannel(channel)
        }

        private fun buildNotification(ctx: Context): Notification {
            val launch: Intent? =
                ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            var pi: PendingIntent? = null
            // The launch intent can be null when the package has no launcher activity; the
            // notification is then built with no tap action.
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // Request code 0 with FLAG_UPDATE_CURRENT reuses and refreshes the same
                // PendingIntent on every start.
                pi = PendingIntent.getActivity(
                    ctx, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }

            val b = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_rune)
                .setContentTitle("Keeping your session alive")
                .setContentText("Tap to return to the game")
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
            if (pi != null) b.setContentIntent(pi)
            return b.build()
        }
    }
}
