/*
 * Drives AlertActivity under Robolectric with hand-built intents and checks what it shows and
 * whether it vibrates. One test passes a message intent and follows the ringing path, from
 * vibration at setup to the dismiss click that stops it and finishes the activity. The other
 * passes only viewOnly and checks the defaults used when the other extras are absent.
 */
package com.jalnovan.signals

import android.content.Intent
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertActivityTest {

    /**
     * The Robolectric application is the context for the intents built below.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() runs the activity through create, start and resume, so views are filled and any
     * vibration has started before the test inspects them.
     */
    private fun open(intent: Intent) = buildActivity(AlertActivity::class.java, intent).setup().get()

    private fun AlertActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun ringsUntilDismissed() {
        val alert = open(Intent(app, AlertActivity::class.java).putExtra("kind", "message")
            .putExtra("msgType", "occasion").putExtra("title", "Eid").putExtra("signature", "desk"))
        // The shadow reports whether the activity's vibration is still running.
        val vibrator = shadowOf(alert.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        assertEquals("مناسبة", alert.text(R.id.tvBadge))
        // For a message, the title extra is shown in the tvPair view.
        assertEquals("Eid", alert.text(R.id.tvPair))
        assertEquals("desk", alert.text(R.id.tvSignature))
        assertEquals(View.GONE, alert.findViewById<View>(R.id.panelPrices).visibility)
        // colView is visible here but gone for view-only intents, as the other test file checks.
        assertEquals(View.VISIBLE, alert.findViewById<View>(R.id.colView).visibility)

        // Dismiss must both stop the vibration and finish the activity.
        alert.findViewById<View>(R.id.btnDismiss).performClick()
        assertFalse(vibrator.isVibrating)
        assertTrue(alert.isFinishing)
    }

    @Test
    fun missingExtrasFallBackToAShortBuySignalWithoutTime() {
        val alert = open(Intent(app, AlertActivity::class.java).putExtra("viewOnly", true))
        // With no type or direction extras, the badge and direction fall back to the short-signal
        // text and the buy label with its arrow.
        assertEquals("توصية قصيرة الأمد", alert.text(R.id.tvBadge))
        assertEquals("▲  شراء", alert.text(R.id.tvDir))
        assertEquals(View.VISIBLE, alert.findViewById<View>(R.id.panelPrices).visibility)
        assertEquals(View.GONE, alert.findViewById<View>(R.id.tvNote).visibility)
        // With no timeMillis extra, neither the note nor the date-time line is shown.
        assertEquals(View.GONE, alert.findViewById<View>(R.id.tvDateTime).visibility)
    }
}
