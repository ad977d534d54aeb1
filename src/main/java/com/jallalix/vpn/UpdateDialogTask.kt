/*
 * Builds and shows an update prompt with the version code and changelog. Download passes the
 * update URL to UpdateManager, and Later just closes the prompt.
 */
package com.jallalix.vpn

import android.app.AlertDialog
import android.content.Context

internal class UpdateDialogTask(
    private val context: Context,
    private val update: UpdateManager.UpdateInfo
) {
    /**
     * Returns the dialog already shown, so the caller can dismiss it.
     */
    fun run(): AlertDialog {
        return AlertDialog.Builder(context)
            .setTitle("Доступно обновление")
            .setMessage("Новая версия ${update.versionCode}:\n${update.changelog}")
            .setPositiveButton("Скачать") { _, _ ->
                UpdateManager.openUpdateLink(context, update.url)
            }
            .setNegativeButton("Позже", null)
            .show()
    }
}
