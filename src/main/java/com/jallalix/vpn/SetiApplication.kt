package com.jallalix.vpn

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Глобальная инициализация: краш-отчёты уходят даже если пользователь ни разу не открыл UI.
 */
class SetiApplication : Application() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
        // The pending send runs on IO, so onCreate does not wait for it.
        appScope.launch {
            CrashReporter.trySendPending(this@SetiApplication)
        }
    }
}
