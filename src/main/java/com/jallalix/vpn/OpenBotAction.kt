/*
 * When invoked, opens a fixed Telegram contact link in any app that handles ACTION_VIEW.
 */
package com.jallalix.vpn

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenBotAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/placeholder_contact"))
        context.startActivity(intent)
    }
}
