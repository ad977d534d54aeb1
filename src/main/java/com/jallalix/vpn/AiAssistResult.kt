/*
 * Holds one parsed assistant reply plus optional account fields.
 */
package com.jallalix.vpn

data class AiAssistResult(
    val answer: String,
    val sourceApi: String?,
    val userCode: String?,
    val subscriptionStatus: String?,
    val paidUntil: String?,
    val remainingSeconds: Long?
)
