/*
 * One chat entry: time, sender flag, text, and an error flag.
 */
package com.jallalix.vpn

internal data class ChatMessage(
    val at: Long,
    val fromUser: Boolean,
    val text: String,
    val isError: Boolean = false
)
