/*
 * Checks the two paths that raise full-screen alerts: SignalWatcherService listening to the
 * signals collection, and MyFirebaseMessagingService handling a push. An alert is any posted
 * notification that carries a full-screen intent. The alertIntent helper reads the intent saved in
 * that PendingIntent, so the test can check the AlertActivity extras. The watcher must ring only
 * for a document newer than those seen so far: not for the documents present when it starts, not
 * for edits, and not after it is destroyed.
 */
package com.jalnovan.signals

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.Timestamp
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildService
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow NotificationManager records every notification posted in the process.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() = resetFirestore()

    /**
     * Only notifications with a full-screen intent count as alerts; the watcher's foreground
     * notification has none.
     */
    private fun alerts() = notifications.allNotifications.filter { it.fullScreenIntent != null }

    /**
     * Robolectric keeps the Intent a PendingIntent was built from, so the extras can be read back.
     */
    private fun Notification.alertIntent() = shadowOf(fullScreenIntent).savedIntent

    @Test
    fun watcherRingsOnlyForANewerDocument() {
        // Document "a" exists before the service is created, so it must not ring.
        putDoc("signals", "a", "createdAt" to Timestamp(1_700_000_000, 0), "pair" to "EURUSD")
        val controller = buildService(SignalWatcherService::class.java).create()
        // Creating the service posts a foreground notification.
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        assertEquals(0, alerts().size)

        putDoc("signals", "b", "createdAt" to Timestamp(1_700_000_100, 0), "pair" to "GBPUSD",
            "direction" to "sell")
        val alert = alerts().single()
        // The alert is posted with the call category.
        assertEquals(Notification.CATEGORY_CALL, alert.category)
        val intent = alert.alertIntent()
        assertEquals(AlertActivity::class.java.name, intent.component!!.className)
        assertEquals("GBPUSD", intent.getStringExtra("pair"))
        assertEquals("sell", intent.getStringExtra("direction"))
        // No type field was written, so the intent carries the default type "short".
        assertEquals("short", intent.getStringExtra("type"))
        // createdAt of 1_700_000_100 seconds arrives as 1_700_000_100_000 milliseconds.
        assertEquals(1_700_000_100_000L, intent.getLongExtra("timeMillis", 0))

        // Lets queued main-looper work run and the clock move one second before the edit.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // A merge edit of the newest document must not raise a second alert.
        putDoc("signals", "b", "note" to "edited")
        assertEquals(1, alerts().size)

        controller.destroy()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // After destroy, even a newer document must not ring, so the count stays at one.
        putDoc("signals", "c", "createdAt" to Timestamp(1_700_000_200, 0))
        assertEquals(1, alerts().size)
    }

    @Test
    fun pushRingsWithItsData() {
        val service = buildService(MyFirebaseMessagingService::class.java).create().get()
        // A data-only message is handled through onMessageReceived.
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com")
            .addData("pair", "XAUUSD").addData("direction", "sell").addData("entry", "2300").build())

        val alert = alerts().single()
        assertEquals(app.getString(R.string.new_signal), alert.extras.getString(Notification.EXTRA_TITLE))
        // The text joins the pair and the sell label with a middle dot.
        assertEquals("XAUUSD · بيع", alert.extras.getString(Notification.EXTRA_TEXT))
        val intent = alert.alertIntent()
        assertEquals(AlertActivity::class.java.name, intent.component!!.className)
        assertEquals("2300", intent.getStringExtra("entry"))
        // No type is given in the data, so the alert intent carries "short".
        assertEquals("short", intent.getStringExtra("type"))
    }
}
