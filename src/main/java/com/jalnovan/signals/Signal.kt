package com.jalnovan.signals

/**
 * Every field has a default, so a Signal can be built with no arguments.
 */
data class Signal(
    val id: String = "",
    /** "signal" = a trade signal, "message" = a broadcast message. */
    val kind: String = "signal",
    /** long | short (signals only). Defaults to "short". */
    val type: String = "short",
    val direction: String = "buy",
    val pair: String = "",
    val entry: String = "",
    val sl: String = "",
    val tp: String = "",
    val note: String = "",
    /** urgent | occasion, anything else is shown as news (messages only). */
    val msgType: String = "",
    val title: String = "",
    val signature: String = "",
    val timeMillis: Long = 0L,
)
