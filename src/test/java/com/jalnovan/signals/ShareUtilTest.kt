/*
 * Checks ShareUtil.buildShareText line by line: blank fields are dropped, the body starts on the
 * third line, and every text ends with the same last two lines.
 */
package com.jalnovan.signals

import org.junit.Assert.assertEquals
import org.junit.Test

class ShareUtilTest {

    @Test
    fun textsLeaveOutBlankPartsAndEndWithTheMarketingLines() {
        val signal = ShareUtil.buildShareText(Signal(pair = "EURUSD", direction = "sell", entry = "1", sl = "2", tp = "3", note = " "))
        val lines = signal.lines()
        assertEquals(listOf("EURUSD · بيع", "الدخول: 1", "الوقف: 2", "الهدف: 3", ""), lines.subList(2, 7))
        assertEquals(9, lines.size)

        val signed = ShareUtil.buildShareText(Signal(kind = "message", title = "Fed", signature = "desk")).lines()
        assertEquals(listOf("Fed", "desk", ""), signed.subList(2, 5))
        // Trailing newlines in the note are dropped, giving 2 + 3 + 2 = 7 lines.
        val message = ShareUtil.buildShareText(Signal(kind = "message", title = "Fed", note = "cut\n\n")).lines()
        assertEquals(listOf("Fed", "cut", ""), message.subList(2, 5))
        assertEquals(7, message.size)
        assertEquals(lines.takeLast(2), message.takeLast(2))
    }
}
