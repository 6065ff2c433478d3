/*
 * Exercises MainActivity against the in-process Firestore and Robolectric shadows: the live feed,
 * tapping and sharing a row, device registration, the disclaimer dialog and the first-run
 * requests. The setUp method empties Firestore before each test. putDoc writes run the stored
 * listeners at once, so assertions can follow a write without waiting. The row helper idles the
 * main looper first, so RecyclerView has bound holders for the latest data. The last test calls
 * SignalAdapter directly to check that one recycled holder resets its views when it switches
 * between a message and a signal.
 */
package com.jalnovan.signals

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * The Firestore instance is a process-wide singleton, so clearing both its documents and its
     * listeners keeps earlier tests' documents and activities from showing up here.
     */
    @Before
    fun setUp() = resetFirestore()

    private fun start() = buildActivity(MainActivity::class.java).setup().get()

    private fun row(activity: MainActivity, position: Int): View {
        // Idling lets pending layout run, so the holder for the position exists; the !! below
        // throws if that position was not laid out.
        ShadowLooper.idleMainLooper()
        return activity.findViewById<RecyclerView>(R.id.rvSignals).findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun feedShowsNewestFirstAndFollowsChanges() {
        // The controller is kept so the test can destroy the activity later and check that writes
        // made after that no longer reach it.
        val controller = buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val empty = activity.findViewById<View>(R.id.tvEmpty)
        // The empty-state view shows while the collection has no documents.
        assertEquals(View.VISIBLE, empty.visibility)

        putDoc("signals", "s1", "createdAt" to Timestamp(1_700_000_000, 0), "pair" to "EURUSD",
            "direction" to "sell", "entry" to "1.08", "sl" to "1.09", "tp" to "1.07", "note" to "scalp")
        // m1 is 100 seconds newer than s1, so in newest-first order the message is row 0 and the
        // signal row 1.
        putDoc("signals", "m1", "createdAt" to Timestamp(1_700_000_100, 0), "kind" to "message",
            "msgType" to "urgent", "title" to "Fed", "signature" to "desk")

        assertEquals(View.GONE, empty.visibility)
        val message = row(activity, 0)
        assertEquals("عاجل", message.text(R.id.tvBadge))
        assertEquals("Fed", message.text(R.id.tvTitle))
        assertEquals("desk", message.text(R.id.tvSignature))
        // Message rows hide the price row.
        assertEquals(View.GONE, message.findViewById<View>(R.id.rowPrices).visibility)
        val signal = row(activity, 1)
        assertEquals("توصية قصيرة الأمد", signal.text(R.id.tvBadge))
        assertEquals("EURUSD", signal.text(R.id.tvPair))
        // In the feed row the direction shows as the plain sell label, without the arrow the alert
        // screen adds.
        assertEquals("بيع", signal.text(R.id.tvDir))
        assertEquals("دخول: 1.08", signal.text(R.id.tvEntry))
        assertEquals("scalp", signal.text(R.id.tvNote))
        assertTrue(signal.text(R.id.tvTime).isNotEmpty())

        // The merge write changes only pair; the document keeps its createdAt, so it stays at
        // position 1.
        putDoc("signals", "s1", "pair" to "GBPUSD")
        assertEquals("GBPUSD", row(activity, 1).text(R.id.tvPair))

        controller.destroy()
        // After destroy, a write of a third document must not reach the adapter, so the count
        // stays at the two earlier items.
        putDoc("signals", "s2", "createdAt" to Timestamp(1_700_000_200, 0))
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.rvSignals).adapter!!.itemCount)
    }

    @Test
    fun tapOpensTheItemViewOnly() {
        putDoc("signals", "s1", "createdAt" to Timestamp(1_700_000_000, 0), "pair" to "EURUSD", "tp" to "1.07")
        val activity = start()
        // A tap starts AlertActivity through the activity rather than opening it in place; the
        // shadow records the intent.
        row(activity, 0).performClick()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AlertActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("viewOnly", false))
        // createdAt of 1_700_000_000 seconds is passed on as 1_700_000_000 × 1000 =
        // 1_700_000_000_000 milliseconds.
        assertEquals(1_700_000_000_000L, intent.getLongExtra("timeMillis", 0))

        val alert = buildActivity(AlertActivity::class.java, intent).setup().get()
        assertEquals("1.07", alert.findViewById<TextView>(R.id.tvTp).text.toString())
        assertEquals(View.VISIBLE, alert.findViewById<View>(R.id.tvDateTime).visibility)
        // Opened view-only, the alert shows the date-time line, hides colView and does not
        // vibrate.
        assertEquals(View.GONE, alert.findViewById<View>(R.id.colView).visibility)
        assertFalse(shadowOf(alert.getSystemService(android.os.Vibrator::class.java)).isVibrating)
    }

    @Test
    fun shareFromRowAndAlertSendsTheItemText() {
        putDoc("signals", "s1", "createdAt" to Timestamp(1_700_000_000, 0), "pair" to "EURUSD", "entry" to "1.08")
        // The expected text comes from ShareUtil with the same fields, so this test checks that
        // the row and the alert both pass on that text, not its format.
        val expected = ShareUtil.buildShareText(Signal(pair = "EURUSD", entry = "1.08"))
        val activity = start()
        val row = row(activity, 0)

        row.findViewById<View>(R.id.btnShare).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the SEND intent in EXTRA_INTENT; the shared text is read from that
        // inner intent.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(expected, send.getStringExtra(Intent.EXTRA_TEXT))

        // The row view fetched earlier is clicked again to get the view-only alert intent, whose
        // share button must give the same text.
        row.performClick()
        val alert = buildActivity(AlertActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        alert.findViewById<View>(R.id.btnShare).performClick()
        val fromAlert = shadowOf(alert).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(expected, fromAlert.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun everyCreationRegistersTheSameDevice() {
        start()
        // The device id is stored under device_id in the "app" preferences; a second start must
        // read the same value back.
        val id = app.getSharedPreferences("app", 0).getString("device_id", null)!!
        start()
        assertEquals(id, app.getSharedPreferences("app", 0).getString("device_id", null))

        // Both starts write to one subscriber document keyed by that id, so the collection holds
        // exactly one document.
        val docs = docsOf("subscribers")
        assertEquals(listOf(id), docs.map { it.id })
        assertNotNull(docs[0].getTimestamp("lastSeen"))
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", docs[0].getString("model"))
        assertEquals(TimeZone.getDefault().id, docs[0].getString("timezone"))
    }

    @Test
    fun disclaimerShowsUntilAccepted() {
        start()
        // On a fresh install the newest dialog is the disclaimer, and it can't be cancelled.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(app.getSharedPreferences("app", 0).getBoolean("disclaimer_ok", false))

        // Dialogs shown before the second start are skipped, so only the ones that start raises
        // are checked.
        val shown = ShadowDialog.getShownDialogs().size
        start()
        // Each of those is cancelable, so the non-cancelable disclaimer is not shown again once
        // accepted.
        assertTrue(ShadowDialog.getShownDialogs().drop(shown).all { shadowOf(it).isCancelable })
    }

    @Test
    fun setupAsksForNotificationsAndBatteryExemption() {
        val activity = start()
        // On this SDK, start asks for exactly one runtime permission, the notification one.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        (ShadowDialog.getShownDialogs()[0] as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Reading nextStartedActivity takes the intents off the shadow's queue; the sequence ends
        // at the first null, collecting them all.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertTrue(started.any {
            it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS &&
                it.data.toString() == "package:${app.packageName}"
        })
        assertTrue(started.any { it.action == Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT })
        // Start also starts SignalWatcherService.
        assertEquals(SignalWatcherService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun recycledRowSwitchesBetweenMessageAndSignal() {
        val adapter = SignalAdapter()
        // A FrameLayout serves only as the parent for inflating; view type 0 is passed for both
        // kinds of item.
        val holder = adapter.onCreateViewHolder(android.widget.FrameLayout(app), 0)
        adapter.submit(listOf(Signal(kind = "message", title = "Fed", signature = "desk"), Signal(pair = "EURUSD")))

        // The same holder is bound to the message and then to the signal, so the second bind must
        // show again what the first one hid, and hide what it showed.
        adapter.onBindViewHolder(holder, 0)
        assertEquals(View.GONE, holder.rowPrices.visibility)
        adapter.onBindViewHolder(holder, 1)
        assertEquals(View.VISIBLE, holder.rowPairDir.visibility)
        assertEquals(View.VISIBLE, holder.rowPrices.visibility)
        assertEquals(View.GONE, holder.title.visibility)
        assertEquals(View.GONE, holder.signature.visibility)
        // A signal with no direction is shown as a buy.
        assertEquals("شراء", holder.dir.text.toString())
    }
}
