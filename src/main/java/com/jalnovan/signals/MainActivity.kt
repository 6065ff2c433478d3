/*
 * Runs the main list screen. It registers the device in the Firestore "subscribers" collection,
 * asks for notification, full-screen-intent and battery-optimization permissions, and shows a
 * one-time disclaimer. It streams the newest 100 "signals" documents into SignalAdapter and starts
 * SignalWatcherService in the foreground. onCreate calls these steps in a fixed order, so the
 * full-screen and disclaimer dialogs can appear stacked together. The watcher is started from
 * onCreate and again once the notification-permission request returns.
 */
package com.jalnovan.signals

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions

import java.util.TimeZone
import java.util.UUID

class MainActivity : AppCompatActivity() {

    private val adapter = SignalAdapter()

    /** Removed in onDestroy so a recreated or closed screen stops hearing snapshots. */
    private var registration: ListenerRegistration? = null

    /**
     * registerForActivityResult must be called before the activity starts, hence the property
     * initializer. Its callback starts the watcher whether the permission was granted or denied.
     */
    private val notifPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { startWatcher() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<RecyclerView>(R.id.rvSignals).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            // Inside apply, a bare adapter would mean the RecyclerView's own property, so the
            // qualifier picks this activity's field.
            adapter = this@MainActivity.adapter
        }

        registerSubscriber()
        askNotificationPermission()
        ensureFullScreenIntent()
        requestBatteryExemption()
        showDisclaimerOnce()
        listenSignals()
        startWatcher()
    }

    /** يسجّل الجهاز في subscribers. */
    private fun registerSubscriber() {
        val prefs = getSharedPreferences("app", MODE_PRIVATE)
        // The id is generated once and persisted, so later launches update the same subscriber
        // document.
        var id = prefs.getString("device_id", null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", id).apply()
        }
        val locale = resources.configuration.locales[0]
        // serverTimestamp is resolved by the server. With merge, only these keys are overwritten,
        // and any other fields on the document survive.
        val data = hashMapOf(
            "lastSeen" to com.google.firebase.firestore.FieldValue.serverTimestamp(),
            "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "android" to Build.VERSION.SDK_INT,
            "country" to locale.country,
            "language" to locale.language,
            "timezone" to TimeZone.getDefault().id
        )
        // The write is fire-and-forget: nothing observes whether it succeeds or fails.
        FirebaseFirestore.getInstance().collection("subscribers").document(id)
            .set(data, SetOptions.merge())
    }

    private fun startWatcher() {
        val intent = Intent(this, SignalWatcherService::class.java)
        // On API 26 and later the service must call startForeground soon after starting. On older
        // releases ContextCompat falls back to startService.
        ContextCompat.startForegroundService(this, intent)
    }

    private fun askNotificationPermission() {
        // Below API 33 there is no runtime permission to ask for, so the launcher and its extra
        // startWatcher call run only on 33 and later when the permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /** يفتح إعداد ملء الشاشة (مطلوب على أندرويد 14+ ليظهر التنبيه الكامل). */
    private fun ensureFullScreenIntent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val nm = getSystemService(NotificationManager::class.java)
            // The dialog reappears on every onCreate until access is granted; "later" only
            // dismisses it.
            if (!nm.canUseFullScreenIntent()) {
                AlertDialog.Builder(this)
                    .setTitle("تفعيل تنبيه المكالمة")
                    .setMessage("عشان توصلك التوصيات بشكل مكالمة على الشاشة، لازم تسمح للتطبيق بذلك من الإعدادات.")
                    .setPositiveButton("فتح الإعدادات") { _, _ ->
                        try {
                            startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                    Uri.parse("package:$packageName")
                                )
                            )
                        } catch (_: Exception) { }
                    }
                    .setNegativeButton("لاحقًا", null)
                    .show()
            }
        }
    }

    /** يطلب استثناء تحسين البطارية. */
    private fun requestBatteryExemption() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The system prompt is launched on every onCreate until the app is exempted, and a failure
        // to open it is ignored.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            try {
                startActivity(
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName")
                    )
                )
            } catch (_: Exception) { }
        }
    }

    private fun showDisclaimerOnce() {
        val prefs = getSharedPreferences("app", MODE_PRIVATE)
        // Once accepted, the flag persists. Because the dialog is not cancelable, only the
        // positive button can close it.
        if (prefs.getBoolean("disclaimer_ok", false)) return
        AlertDialog.Builder(this)
            .setTitle("إخلاء مسؤولية")
            .setMessage(
                "التوصيات المقدمة لأغراض تعليمية وإعلامية فقط وليست نصيحة مالية. " +
                "التداول في الفوركس ينطوي على مخاطر عالية قد تؤدي لخسارة رأس المال كليًا. " +
                "القرار ومسؤوليته تقع عليك وحدك."
            )
            .setCancelable(false)
            .setPositiveButton("موافق وأكمل") { _, _ ->
                prefs.edit().putBoolean("disclaimer_ok", true).apply()
            }
            .show()
    }

    private fun listenSignals() {
        val empty = findViewById<TextView>(R.id.tvEmpty)
        registration = FirebaseFirestore.getInstance()
            .collection("signals")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(100)
            .addSnapshotListener { snap, _ ->
                if (snap == null) return@addSnapshotListener
                val list = snap.documents.map { d ->
                    val ts = d.getTimestamp("createdAt")
                    Signal(
                        id = d.id,
                        kind = d.getString("kind") ?: "signal",
                        type = d.getString("type") ?: "short",
                        direction = d.getString("direction") ?: "buy",
                        pair = d.getString("pair") ?: "",
                        entry = d.getString("entry") ?: "",
                        sl = d.getString("sl") ?: "",
                        tp = d.getString("tp") ?: "",
                        note = d.getString("note") ?: "",
                        msgType = d.getString("msgType") ?: "",
                        title = d.getString("title") ?: "",
                        signature = d.getString("signature") ?: "",
                        timeMillis = ts?.toDate()?.time ?: 0L
                    )
                }
                // Each snapshot replaces the whole list, and the empty-state text shows only when
                // it contains no items.
                adapter.submit(list)
                empty.visibility = if (list.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
            }
    }

    override fun onDestroy() { super.onDestroy(); registration?.remove() }
}
