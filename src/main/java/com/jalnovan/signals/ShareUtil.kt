/*
 * Builds shareable text from a Signal, choosing a trade-signal or broadcast-message layout by its
 * kind, and hands that text to the system share sheet. buildShareText picks the body builder and
 * appends the two fixed trailing lines, while share accepts any Context and wraps the text in an
 * ACTION_SEND chooser.
 */
package com.jalnovan.signals

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Builds branded share text for signals and messages and opens the
 * system share sheet. The text ends with [MARKETING_LINE] and [SITE_LINE].
 */
object ShareUtil {

    private const val MARKETING_LINE =
        "انضم لآلاف المتداولين — توصيات SignalHub الاستثمارية مباشرة على هاتفك — حمّل التطبيق مجانًا"
    private const val SITE_LINE = "signalhub.example"

    fun buildShareText(s: Signal): String {
        // Only kind "message" takes the message layout; any other value, including the default
        // "signal", gets the trade layout.
        val body = if (s.kind == "message") buildMessageBody(s) else buildSignalBody(s)
        // trimEnd removes trailing whitespace from the body, so exactly one blank line separates
        // it from the marketing line.
        return "${body.trimEnd()}\n\n$MARKETING_LINE\n$SITE_LINE"
    }

    private fun buildSignalBody(s: Signal): String {
        val dir = if (s.direction == "sell") "بيع" else "شراء"
        val lines = mutableListOf(
            "📊 توصية جديدة من SignalHub",
            "",
            "${s.pair} · $dir",
            "الدخول: ${s.entry}",
            "الوقف: ${s.sl}",
            "الهدف: ${s.tp}",
        )
        if (s.note.isNotBlank()) lines.add(s.note)
        return lines.joinToString("\n")
    }

    private fun buildMessageBody(s: Signal): String {
        val typeLabel = when (s.msgType) {
            "urgent" -> "عاجل"
            "occasion" -> "مناسبة"
            else -> "خبر"
        }
        val lines = mutableListOf(
            "📢 $typeLabel · SignalHub",
            "",
            s.title,
        )
        if (s.note.isNotBlank()) lines.add(s.note)
        // Blank notes and signatures are skipped, so an empty message ends at its title.
        if (s.signature.isNotBlank()) lines.add(s.signature)
        return lines.joinToString("\n")
    }

    fun share(context: Context, text: String) {
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        val chooser = Intent.createChooser(sendIntent, "مشاركة")
        // Allow launching from non-Activity contexts
        if (context !is Activity) {
            // Without this flag, startActivity from a service or application context throws
            // instead of opening the chooser.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }
}
