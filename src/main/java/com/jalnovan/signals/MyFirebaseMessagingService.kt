/*
 * Turns each incoming push message's data map into a high-priority, call-style notification whose
 * full-screen intent opens AlertActivity with the signal fields as extras. onMessageReceived
 * builds the intent, wraps it in a PendingIntent, makes sure the channel exists through
 * createChannel, then posts the notification. Missing keys fall back to defaults, so AlertActivity
 * always receives every extra, with blanks for absent text fields.
 */
package com.jalnovan.signals

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        const val CHANNEL_ID = "signals_channel"
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val d = message.data
        val intent = Intent(this, AlertActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("type", d["type"] ?: "short")
            putExtra("direction", d["direction"] ?: "buy")
            putExtra("pair", d["pair"] ?: "")
            putExtra("entry", d["entry"] ?: "")
            putExtra("sl", d["sl"] ?: "")
            putExtra("tp", d["tp"] ?: "")
            putExtra("note", d["note"] ?: "")
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The request code is the current time truncated to Int, so messages that arrive at
        // different times get separate PendingIntents instead of updating a single shared one.
        val fullScreenPI = PendingIntent.getActivity(this, System.currentTimeMillis().toInt(), intent, flags)

        // The channel must exist before a notification is posted to it on Android O and later;
        // creating an existing channel again is harmless.
        createChannel()
        // Any direction other than "sell", including a missing one, is labelled as buy, matching
        // the "buy" default put into the intent.
        val dir = if (d["direction"] == "sell") "بيع" else "شراء"
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_signal)
            .setContentTitle(getString(R.string.new_signal))
            .setContentText("${d["pair"] ?: ""} · $dir")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setOngoing(true)
            .setFullScreenIntent(fullScreenPI, true)
            .build()

        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(1001, notif)
    }

    private fun createChannel() {
        // Notification channels exist only from Android O; older versions skip this and rely on
        // the builder's priority instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val ch = NotificationChannel(CHANNEL_ID, "توصيات فورية", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "تنبيهات التوصيات الواردة بشكل مكالمة"
                enableVibration(true)
                setBypassDnd(true)
            }
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
        }
    }
}
