/*
 * Shows one signal or message, passed entirely through Intent extras, as a full-screen alert that
 * can appear over the lock screen. Unless the "viewOnly" extra is true, it also loops the ringtone
 * and a vibration pattern until a button is tapped or the activity is destroyed. onCreate sets the
 * window flags, then fills the views through bindData, which hands off to bindSignal or
 * bindMessage according to "kind". After that it starts ringing. The player and vibrator fields
 * hold the ringing state, and stopRinging, which tolerates repeated calls, tears that state down.
 */
package com.jalnovan.signals

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class AlertActivity : AppCompatActivity() {

    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 and later use the activity methods, while older releases use the deprecated
        // window flags; both paths show the alert over the keyguard and wake the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // This flag is added on every API level, so the screen stays on for as long as the alert
        // is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_alert)

        // bindData looks up views, so it must run after setContentView.
        bindData()

        val viewOnly = intent.getBooleanExtra("viewOnly", false)
        // A view-only launch hides colView and never starts the player or the vibrator.
        findViewById<View>(R.id.colView).visibility = if (viewOnly) View.GONE else View.VISIBLE
        if (!viewOnly) startRinging()

        // Each exit button calls stopRinging before finish, so sound and vibration stop at once
        // rather than waiting for onDestroy.
        findViewById<View>(R.id.btnDismiss).setOnClickListener { stopRinging(); finish() }
        findViewById<View>(R.id.btnView).setOnClickListener {
            stopRinging()
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        findViewById<View>(R.id.btnShare).setOnClickListener {
            // Sharing rebuilds a Signal from the extras rather than reading back the bound views.
            ShareUtil.share(this, ShareUtil.buildShareText(signalFromIntent()))
        }
    }

    /**
     * Uses the same fallbacks as the list. "timeMillis" absent gives timeMillis 0, and no id is
     * set.
     */
    private fun signalFromIntent(): Signal {
        return Signal(
            kind = intent.getStringExtra("kind") ?: "signal",
            type = intent.getStringExtra("type") ?: "short",
            direction = intent.getStringExtra("direction") ?: "buy",
            pair = intent.getStringExtra("pair").orEmpty(),
            entry = intent.getStringExtra("entry").orEmpty(),
            sl = intent.getStringExtra("sl").orEmpty(),
            tp = intent.getStringExtra("tp").orEmpty(),
            note = intent.getStringExtra("note").orEmpty(),
            msgType = intent.getStringExtra("msgType").orEmpty(),
            title = intent.getStringExtra("title").orEmpty(),
            signature = intent.getStringExtra("signature").orEmpty(),
            timeMillis = intent.getLongExtra("timeMillis", 0L)
        )
    }

    private fun bindData() {
        val viewOnly = intent.getBooleanExtra("viewOnly", false)
        // A missing extra yields 0, which hides the date even when viewOnly is true.
        val time = intent.getLongExtra("timeMillis", 0L)
        val tvDateTime = findViewById<TextView>(R.id.tvDateTime)

        if (viewOnly && time > 0L) {
            tvDateTime.visibility = View.VISIBLE
            tvDateTime.text = java.text.SimpleDateFormat(
                "dd/MM/yyyy · HH:mm", java.util.Locale("ar")
            ).format(java.util.Date(time))
        } else {
            tvDateTime.visibility = View.GONE
        }

        val kind = intent.getStringExtra("kind") ?: "signal"
        // Any kind other than exactly "message", including a missing extra, is rendered as a
        // signal.
        if (kind == "message") bindMessage() else bindSignal()
    }

    private fun bindSignal() {
        val type = intent.getStringExtra("type") ?: "short"
        val direction = intent.getStringExtra("direction") ?: "buy"

        val badge = findViewById<TextView>(R.id.tvBadge)
        // Only "investment" gets the investment badge; every other value, including the "short"
        // default, gets the short badge.
        if (type == "investment") {
            badge.text = "توصية استثمارية"
            badge.setBackgroundResource(R.drawable.badge_investment)
            badge.setTextColor(0xFF8FB0D6.toInt())
        } else {
            badge.text = "توصية قصيرة الأمد"
            badge.setBackgroundResource(R.drawable.badge_short)
            badge.setTextColor(0xFFCB9A5C.toInt())
        }

        findViewById<TextView>(R.id.tvPair).text = intent.getStringExtra("pair") ?: ""

        val tvDir = findViewById<TextView>(R.id.tvDir)
        // The visibility is set explicitly because bindMessage hides these same shared views.
        tvDir.visibility = View.VISIBLE
        // Only the exact value "sell" renders as a sell; anything else, including a missing extra,
        // shows buy.
        if (direction == "sell") {
            tvDir.text = "▼  بيع"
            tvDir.setBackgroundResource(R.drawable.dir_sell)
            tvDir.setTextColor(0xFFEE8888.toInt())
        } else {
            tvDir.text = "▲  شراء"
            tvDir.setBackgroundResource(R.drawable.dir_buy)
            tvDir.setTextColor(0xFF4EC77F.toInt())
        }

        findViewById<View>(R.id.panelPrices).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvEntry).text = intent.getStringExtra("entry") ?: ""
        findViewById<TextView>(R.id.tvSl).text = intent.getStringExtra("sl") ?: ""
        findViewById<TextView>(R.id.tvTp).text = intent.getStringExtra("tp") ?: ""

        val note = intent.getStringExtra("note").orEmpty()
        val tvNote = findViewById<TextView>(R.id.tvNote)
        // A note that is only whitespace counts as blank and is hidden.
        if (note.isNotBlank()) { tvNote.visibility = View.VISIBLE; tvNote.text = note }
        else tvNote.visibility = View.GONE

        // Signals never show a signature, even when the extra is present.
        findViewById<TextView>(R.id.tvSignature).visibility = View.GONE
    }

    private fun bindMessage() {
        // signalFromIntent defaults msgType to "" instead of "news", but both values fall into the
        // else branch below, so they produce the same badge.
        val msgType = intent.getStringExtra("msgType") ?: "news"
        val title = intent.getStringExtra("title").orEmpty()
        val note = intent.getStringExtra("note").orEmpty()
        val signature = intent.getStringExtra("signature").orEmpty()

        val badge = findViewById<TextView>(R.id.tvBadge)
        when (msgType) {
            "urgent" -> { badge.text = "عاجل"; badge.setBackgroundResource(R.drawable.badge_urgent); badge.setTextColor(0xFFEE8888.toInt()) }
            "occasion" -> { badge.text = "مناسبة"; badge.setBackgroundResource(R.drawable.badge_occasion); badge.setTextColor(0xFF4EC77F.toInt()) }
            else -> { badge.text = "خبر"; badge.setBackgroundResource(R.drawable.badge_short); badge.setTextColor(0xFFCB9A5C.toInt()) }
        }

        // A message's title is shown in the view that holds a signal's pair.
        findViewById<TextView>(R.id.tvPair).text = title
        findViewById<View>(R.id.tvDir).visibility = View.GONE
        findViewById<View>(R.id.panelPrices).visibility = View.GONE

        val tvNote = findViewById<TextView>(R.id.tvNote)
        if (note.isNotBlank()) { tvNote.visibility = View.VISIBLE; tvNote.text = note }
        else tvNote.visibility = View.GONE

        val tvSig = findViewById<TextView>(R.id.tvSignature)
        if (signature.isNotBlank()) { tvSig.visibility = View.VISIBLE; tvSig.text = signature }
        else tvSig.visibility = View.GONE
    }

    private fun startRinging() {
        // A failure while setting up the player releases it, and vibration below still runs.
        try {
            // If no ringtone is set, getActualDefaultRingtoneUri returns null and the default
            // notification sound is used instead.
            val uri: Uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            player = MediaPlayer()
            player?.apply {
                setDataSource(this@AlertActivity, uri)
                isLooping = true
                // The ring stream is chosen before prepare, so loudness follows the ringer volume.
                setAudioStreamType(AudioManager.STREAM_RING)
                // prepare is synchronous and blocks the main thread until the source is ready.
                prepare()
                start()
            }
        } catch (_: Exception) { player?.release(); player = null }

        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION") (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        }
        // The pattern waits 0 ms, vibrates for 700 ms, then pauses for 800 ms. Repeat index 0
        // loops this whole 1500 ms cycle until cancel is called.
        val pattern = longArrayOf(0, 700, 800)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
        } else {
            @Suppress("DEPRECATION") vibrator?.vibrate(pattern, 0)
        }
    }

    private fun stopRinging() {
        // Exceptions from stop or release are ignored, and the reference is dropped either way.
        try { player?.stop(); player?.release() } catch (_: Exception) { }
        player = null
        vibrator?.cancel()
    }

    /**
     * This stops ringing when the activity is destroyed by back navigation or by the system.
     */
    override fun onDestroy() { super.onDestroy(); stopRinging() }
}
