/*
 * Runs as a foreground service that listens to the Firestore "signals" collection and raises a
 * high-priority full-screen alert when a new document becomes the newest by createdAt. onCreate
 * first puts the service in the foreground with a low-importance ongoing notice, then opens the
 * snapshot listener. The listener shares lastSeenId, lastSeenTime and primed across its callbacks:
 * the first snapshot only records a baseline, and later snapshots ring only for a new id that is
 * not older than the baseline. ring builds the AlertActivity intent from the document's fields and
 * posts it on a separate high-importance channel, and onDestroy removes the listener.
 */
package com.jalnovan.signals

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query

/**
 * خدمة مراقبة تشتغل في الخلفية وترنّ لأي توصية أو رسالة جديدة تصل.
 */
class SignalWatcherService : Service() {

    /**
     * Kept so onDestroy can detach the Firestore listener.
     */
    private var registration: ListenerRegistration? = null
    /**
     * Id of the newest document already seen or rung; compared with each snapshot's newest id.
     */
    private var lastSeenId: String? = null
    /**
     * createdAt of that document, used to reject a new id whose time is earlier.
     */
    private var lastSeenTime: Timestamp? = null
    /**
     * False until the first snapshot arrives; guarantees the document that is newest at start
     * never rings.
     */
    private var primed = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The foreground notice is posted before the listener opens, so the service is already in
        // the foreground when the first callback can arrive.
        startAsForeground()
        startWatching()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; onCreate then runs
     * again and opens a fresh listener, with primed reset.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    private fun startAsForeground() {
        val chId = "watcher_channel"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps this ongoing notice quiet; the loud alerts use their own
            // channel in ring.
            val ch = NotificationChannel(chId, "مراقبة التوصيات", NotificationManager.IMPORTANCE_LOW)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
        }
        val n = NotificationCompat.Builder(this, chId)
            .setSmallIcon(R.drawable.ic_signal)
            .setContentTitle("JalnoVan يراقب التوصيات")
            .setContentText("سيتم تنبيهك فور وصول توصية جديدة")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // From API 34 a foreground service type must be declared when starting, so data sync is
        // passed there; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(2001, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(2001, n)
        }
    }

    private fun startWatching() {
        // Only the newest document is watched. If several arrive between snapshots, only the last
        // one rings. An error ends the listener, so the service stops and its notice goes with it.
        registration = FirebaseFirestore.getInstance()
            .collection("signals")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(1)
            .addSnapshotListener { snap, e ->
                if (e != null) { stopSelf(); return@addSnapshotListener }
                // An empty collection gives no newest document, so nothing is recorded and primed
                // stays false.
                if (snap == null || snap.isEmpty) return@addSnapshotListener
                val newest = snap.documents[0]
                // The first snapshot only records the current newest document
                if (!primed) {
                    lastSeenId = newest.id
                    lastSeenTime = newest.getTimestamp("createdAt")
                    primed = true
                    return@addSnapshotListener
                }
                // Edits to the same newest document don't ring again; only a new id does, unless it
                // is older than the last seen one, as when the newest document is deleted.
                val time = newest.getTimestamp("createdAt")
                val last = lastSeenTime
                // Example: last seen A at time 10; new document B at 12 rings and becomes last
                // seen. If B is deleted, A returns as newest with 10 < 12, so nothing rings. A
                // missing timestamp on either side lets any new id ring.
                if (newest.id != lastSeenId && (time == null || last == null || time >= last)) {
                    lastSeenId = newest.id
                    lastSeenTime = time
                    ring(newest)
                }
            }
    }

    private fun ring(doc: DocumentSnapshot) {
        val intent = Intent(this, AlertActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a service context; CLEAR_TOP reuses
            // an AlertActivity already on top of the task's stack.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("kind", doc.getString("kind") ?: "signal")
            putExtra("type", doc.getString("type") ?: "short")
            putExtra("direction", doc.getString("direction") ?: "buy")
            putExtra("pair", doc.getString("pair") ?: "")
            putExtra("entry", doc.getString("entry") ?: "")
            putExtra("sl", doc.getString("sl") ?: "")
            putExtra("tp", doc.getString("tp") ?: "")
            putExtra("note", doc.getString("note") ?: "")
            putExtra("msgType", doc.getString("msgType") ?: "")
            putExtra("title", doc.getString("title") ?: "")
            putExtra("signature", doc.getString("signature") ?: "")
            // Without a createdAt value the alert shows the current time instead.
            putExtra("timeMillis", doc.getTimestamp("createdAt")?.toDate()?.time ?: System.currentTimeMillis())
        }
        // The current time serves as the request code, so each alert gets its own PendingIntent
        // instead of updating the previous one's extras.
        val pi = PendingIntent.getActivity(
            this, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val chId = "signals_channel"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(chId, "توصيات فورية", NotificationManager.IMPORTANCE_HIGH)
            ch.enableVibration(true); ch.setBypassDnd(true)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
        }
        // As in the list, any direction other than "sell" is labelled buy.
        val dir = if (doc.getString("direction") == "sell") "بيع" else "شراء"
        val n = NotificationCompat.Builder(this, chId)
            .setSmallIcon(R.drawable.ic_signal)
            .setContentTitle("توصية جديدة واردة")
            .setContentText("${doc.getString("pair") ?: ""} · $dir")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setFullScreenIntent(pi, true)
            .build()
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(System.currentTimeMillis().toInt(), n)
    }

    /**
     * Removing the registration stops further snapshot callbacks once the service is destroyed.
     */
    override fun onDestroy() { super.onDestroy(); registration?.remove() }
}
