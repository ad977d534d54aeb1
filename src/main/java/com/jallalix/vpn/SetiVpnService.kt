/*
 * Runs an always-on VPN session as a foreground service. A start thread launches the core process
 * through XrayRunner, establishes the tun interface and bridges it with Tun2Socks. A coroutine
 * then probes real sites through the local SOCKS port before the session counts as established.
 * Once started, a traffic-driven notification loop, a watchdog, screen and network callbacks and a
 * license monitor all feed one restart scheduler on the main looper, which applies cooldowns, a
 * per-minute attempt limit and a 45 s recovery timeout. A persisted run flag and a stale-start
 * token decide which pending work still applies. Alarm-based self-heal leases can start the
 * service again after the process dies.
 */
package com.jallalix.vpn

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

import org.json.JSONObject

/**
 * Lifecycle callbacks, probe coroutines, the start thread and network callbacks all touch the
 * fields below from different threads; most cross-thread flags are volatile, and the few compound
 * start-flag updates go through stateLock.
 */
class SetiVpnService : VpnService() {
    /**
     * Held when startInProgress, startToken and restarting change together: in ensureStarted, in
     * the start thread's finally block and in the watchdog's start-timeout branch. stopAll and
     * performRestart write these flags without taking it.
     */
    private val stateLock = Any()
    /**
     * Each of these three is filled by startCoreAndTun only while it is null, so every restart
     * first clears all of them through stopAll.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    private var tun2Socks: Tun2Socks? = null
    private var xrayProcess: Process? = null
    /**
     * Per-instance flag. It gates isStartTokenCurrent, the schedulers and the network callbacks,
     * while the companion isRunning is what the monitor loops poll.
     */
    @Volatile
    private var running = false
    /**
     * While true, scheduleRestart drops every new request. performRestart sets it, and the start
     * thread's finally block or stopAll clears it.
     */
    @Volatile
    private var restarting = false
    /**
     * Number of performRestart calls inside the current restartWindowMs window. scheduleRestart
     * refuses once it reaches restartMaxAttempts.
     */
    private var restartWindowCount = 0
    /**
     * Time of the first restart request since the last resetRecoveryWindow. Zero means no recovery
     * is running.
     */
    @Volatile
    private var recoveryWindowStartMs = 0L
    /**
     * Set to restart time plus 15 s after a network-triggered restart. canRestartForNetworkEvent
     * answers false until then, so one switch does not chain into more restarts.
     */
    @Volatile
    private var networkRecoverySuppressedUntilMs = 0L
    /**
     * True while restartLimitRecoveryRunnable is posted. scheduleRestartLimitFallback then only
     * replaces the reason and does not post the runnable a second time.
     */
    @Volatile
    private var restartLimitRecoveryPending = false
    @Volatile
    private var restartLimitRecoveryReason: String? = null
    /**
     * True from ensureStarted until the start thread finishes, the watchdog times it out, or
     * stopAll runs. Probes and network restarts are suppressed while it is set.
     */
    @Volatile
    private var startInProgress = false
    /**
     * Generation counter. It is raised by each start, by each stopAll and by a start timeout. The
     * start thread and the post-connect coroutine capture the value they started with and abandon
     * their work through isStartTokenCurrent once it differs.
     */
    @Volatile
    private var startToken = 0
    /**
     * Partial wake lock created without reference counting by ensureWakeLock. It is released only
     * by stopAll with releaseWakeLock left true, or by the pre-release in onStartCommand.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var trafficJob: Job? = null
    private var watchdogJob: Job? = null
    /**
     * Previous TrafficStats byte counters for appUid. updateNotification subtracts them to get the
     * bytes moved in each 5 s tick.
     */
    private var lastRx = 0L
    private var lastTx = 0L
    /**
     * UID of this process; TrafficStats counters for this UID drive the speeds in the
     * notification.
     */
    private val appUid = android.os.Process.myUid()
    private var watchdogFailures = 0
    /**
     * Consecutive watchdog ticks on which the core process or the tun descriptor was missing.
     */
    private var missingCoreFailures = 0
    /**
     * Consecutive failed end-to-end watchdog probes. With a threshold of 1, one failure is enough
     * to restart.
     */
    private var degradationFailures = 0
    /**
     * Wall time of the last watchdog end-to-end probe; zero means none has run since
     * startWatchdog.
     */
    private var lastDegradationProbeAtMs = 0L
    /**
     * Runs restartRunnable and restartLimitRecoveryRunnable on the main thread, so performRestart
     * and the stopAll inside it execute there.
     */
    private val restartHandler = Handler(Looper.getMainLooper())
    /**
     * Reason of the restart currently queued on restartHandler. maybeUpdateNetwork reads it to
     * tell whether a "network-lost" restart is still waiting, and
     * cancelPendingNetworkRestartIfStable clears it.
     */
    @Volatile
    private var pendingRestartReason: String? = null
    /**
     * Wall time of the last restart that ran, or of the last simple-profile schedule. It is the
     * reference for the cooldown maths in scheduleRestart and scheduleSimpleRestart.
     */
    private var lastRestartAtMs = 0L
    /**
     * Takes and clears the queued reason before restarting, so a later request starts from an
     * empty slot. It falls back to "unknown" when stopAll has already cleared the reason.
     */
    private val restartRunnable = Runnable {
        val reason = pendingRestartReason ?: "unknown"
        pendingRestartReason = null
        performRestart(reason)
    }
    /**
     * Posted by scheduleRestartLimitFallback 4 s after the attempt limit is hit, and re-posted by
     * performRestartLimitRecovery while a start is busy.
     */
    private val restartLimitRecoveryRunnable = Runnable {
        performRestartLimitRecovery()
    }
    /**
     * Callback registered on the default network. connectivityManager is kept so teardown and
     * isNetworkValidated can reach the same manager.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Last network seen by maybeUpdateNetwork or onLost, its string key, its capability signature
     * and whether it was validated. Comparing new events with these tells a handle change apart
     * from a capability change.
     */
    private var lastNetwork: Network? = null
    private var lastNetworkKey: String? = null
    private var lastNetworkCapabilitiesSignature: String? = null
    private var lastNetworkValidated = false
    /**
     * Base delay passed to scheduleRestart for network events, which leaves a validated network
     * time to return and cancel the restart.
     */
    private val networkDebounceMs = 1500L
    /**
     * Start of the current restart-count window. Zero forces a new window on the next check.
     */
    private var restartWindowStartMs = 0L
    /**
     * Set when TrafficStats returns a negative counter for this UID.
     */
    private var trafficStatsUnsupported = false
    @Volatile
    private var lastTrafficChangeAtMs = 0L
    /**
     * Screen-on / user-present receiver. It is null when not registered, which also makes
     * setupScreenStateReceiver idempotent.
     */
    private var screenStateReceiver: BroadcastReceiver? = null
    /**
     * Resume probes wait 600 ms after the broadcast and run at most once per 12 s.
     */
    @Volatile private var lastResumeProbeAtMs = 0L
    private val resumeProbeDelayMs = 600L
    private val resumeProbeDebounceMs = 12_000L
    /**
     * Int because it goes straight into the connect and read timeouts of HttpURLConnection,
     * applied to each probe request.
     */
    private val probeTimeoutMs = 2_500

    // Reconnect policy tuning.
    private val restartWindowMs = 60_000L
    /**
     * With a 60 s window and 4 attempts, a fifth restart request within the same minute goes to
     * scheduleRestartLimitFallback instead of the handler.
     */
    private val restartMaxAttempts = 4
    /**
     * Default minimum gap between restarts; network events use 2 s and the probe and exit reasons
     * use 1.5 s.
     */
    private val restartCooldownMs = 6_000L
    private val networkRestartCooldownMs = 2_000L
    /**
     * Network events within 5 s of a verified connect are ignored by canRestartForNetworkEvent.
     */
    private val networkEventGraceAfterConnectMs = 5_000L
    private val fastRecoveryRestartCooldownMs = 1_500L
    /**
     * Watchdog tick. With a threshold of 3, a missing core is restarted after about three ticks,
     * that is near 30 s.
     */
    private val watchdogIntervalMs = 10_000L
    private val watchdogFailThreshold = 3
    /**
     * End-to-end watchdog probes start 10 s after a verified connect and then run at most once per
     * 15 s.
     */
    private val degradationProbeIntervalMs = 15_000L
    private val degradationProbeFailThreshold = 1
    private val degradationProbeGraceAfterConnectMs = 10_000L
    /**
     * A start still in progress after 35 s is abandoned by the watchdog and a "start-timeout"
     * restart is scheduled.
     */
    private val startTimeoutMs = 35_000L

    // Post-connect configuration
    @Volatile private var establishedAtMs = 0L
    private var postConnectJob: Job? = null
    /**
     * Minimum gap between post-connect config refreshes. The last time is kept in preferences, so
     * the gap also spans service restarts.
     */
    private val postConnectRefreshDebounceMs = 30_000L

    // License revoke enforcement
    private var licenseJob: Job? = null
    /**
     * Server license recheck every 15 minutes, measured on elapsedRealtime. The local
     * offline-lease check runs every 15 s.
     */
    private val licenseRecheckIntervalMs = 900_000L
    private val offlineLicenseCheckIntervalMs = 15_000L
    /**
     * Two retries give three startup probe attempts, with a 1 s pause between them.
     */
    private val primaryVerifyRetries = 2
    private val primaryVerifyBackoffMs = 1_000L
    /**
     * Full target list. It is used for startup verification in emergency mode and, through the
     * default argument, by every end-to-end health probe.
     */
    private val startupProbeTargets = listOf(
        StartupProbeTarget(name = "telegram", url = "https://telegram.org/"),
        StartupProbeTarget(name = "youtube", url = "https://www.youtube.com/"),
        StartupProbeTarget(name = "instagram", url = "https://www.instagram.com/")
    )
    /**
     * The single target used to verify a start outside emergency mode.
     */
    private val primaryStartupProbeTargets = listOf(
        StartupProbeTarget(name = "youtube", url = "https://www.youtube.com/")
    )
    /**
     * Fixed to true, so establishVpn and maybeUpdateNetwork pin the underlying network and
     * scheduleResumeProbe runs.
     */
    private val conservativeProfile = true
    /**
     * Read again on every access, so each branch sees the current energy-saving setting, not the
     * one in force when the service started.
     */
    private val simpleSurvivalProfile: Boolean
        get() = VpnPowerHelper.isEnergySavingModeEnabled(this)
    /**
     * Holds the persisted run flag; refreshConfigsAfterConnected opens the same "vpn_prefs" file
     * for its debounce timestamp.
     */
    private val prefs by lazy { getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE) }
    private val notificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
    /**
     * Launcher bitmap decoded once and reused in every notification rebuild.
     */
    private val largeIcon by lazy {
        BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
    }

    /**
     * Network tracking is registered for every profile, the screen receiver only outside
     * energy-saving mode. A failure is logged so that service creation still completes.
     */
    override fun onCreate() {
        super.onCreate()
        try {
            setupNetworkCallback()
            if (!simpleSurvivalProfile) {
                setupScreenStateReceiver()
            }
        } catch (t: Throwable) {
            Log.e("SETI-TUN", "Service startup callbacks crashed", t)
        }
    }

    /**
     * Handles three kinds of request in order: an explicit stop, an alarm start that is no longer
     * wanted, and a normal start gated by the offline lease. Only the full start path returns
     * START_STICKY; every other path stops the service and returns START_NOT_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // Self-heal alarms carry EXTRA_AUTO_HEAL. Such a start is honoured only while the
            // persisted run flag is still true, so an alarm that fires after a user stop does not
            // bring the VPN back.
            val autoHealStart = intent?.getBooleanExtra(EXTRA_AUTO_HEAL, false) == true
            // The run flag is cleared before stopAll, so stopAll's final isRunRequested check also
            // cancels the self-heal lease.
            if (intent?.action == ACTION_STOP) {
                setRunRequested(false)
                cancelSelfHealLease()
                resetRecoveryWindow()
                running = false
                isRunning = false
                isEstablished = false
                VpnStatus.updateState(ConnectionState.DISCONNECTED)
                stopAll()
                stopSelf()
                return START_NOT_STICKY
            }

            if (autoHealStart && !isRunRequested()) {
                Log.i("SETI-RESILIENCE", "Skip auto-heal start: vpn_run_requested=false")
                stopSelf()
                return START_NOT_STICKY
            }

            // The locally stored subscription state decides whether starting is allowed. "expired"
            // and "blocked" get their own error reasons, and any other inactive status is reported
            // as "network".
            val offlineState = SubscriptionPrefs.getOfflineAccessState(this)
            if (!offlineState.isActive) {
                if (offlineState.status == "expired") {
                    SubscriptionPrefs.setExpired(this)
                    ConnectionError.setReason("Subscription expired")
                } else if (offlineState.status == "blocked") {
                    ConnectionError.setReason("Access blocked")
                } else {
                    ConnectionError.setReason("network")
                }
                setRunRequested(false)
                Log.i(
                    "SETI-RESILIENCE",
                    "Skip service start: offline lease inactive status=${offlineState.status} trusted=${offlineState.hasTrustedLease}"
                )
                stopSelf()
                return START_NOT_STICKY
            }

            // running and the run flag must be true before armSelfHealLease, which returns early
            // unless both hold.
            running = true
            isRunning = true
            isEstablished = false
            resetRecoveryWindow()
            // Clears a task removal from the previous instance, so a later onDestroy may
            // self-restart again.
            stoppedByTaskRemoval = false
            setRunRequested(true)
            // Outside energy-saving mode a forced lease is armed 90 s ahead as a safety net while
            // the start runs.
            if (simpleSurvivalProfile) {
                cancelSelfHealLease()
            } else {
                armSelfHealLease(force = true, delayMs = selfHealLeaseTriggerMs, reason = "service-start")
            }
            Log.i(
                "SETI-TUN",
                "VPN profile: " + (if (conservativeProfile) "conservative" else "adaptive") +
                    ", survival=" + if (simpleSurvivalProfile) "energy-saving" else "full"
            )

            // If the system restarts the service while the previous instance still holds the WakeLock,
            // release it first so acquire() doesn't leave an over-held lock behind.
            try {
                if (wakeLock?.isHeld == true) {
                    wakeLock?.release()
                }
            } catch (e: Exception) {
                Log.w("SETI-TUN", "WakeLock pre-release failed", e)
            }

            // Acquires the wake lock before foreground promotion and start, so the start work
            // below runs with the CPU kept awake.
            ensureWakeLock()
            VpnStatus.updateState(ConnectionState.CONNECTING)
            // The service may be started through getForegroundService, so startForeground has to
            // be called promptly; a failure ends this start with an ERROR state.
            val notification = buildNotification()
            try {
                startForeground(NOTIFICATION_ID, notification)
            } catch (e: Exception) {
                Log.e("SETI-TUN", "startForeground failed", e)
                // Set a generic fallback error so the UI doesn't stay in CONNECTING state.
                ConnectionError.setReason("service")
                VpnStatus.updateState(ConnectionState.ERROR)
                stopAll()
                stopSelf()
                return START_NOT_STICKY
            }
            // ensureStarted returns at once and the start work runs on its own thread, so both
            // monitors are started right away; the watchdog then covers a start that hangs.
            ensureStarted()
            startTrafficMonitor()
            startWatchdog()
            return START_STICKY
        } catch (e: Exception) {
            Log.e("SETI-TUN", "onStartCommand crashed", e)
            ConnectionError.setReason("service")
            VpnStatus.updateState(ConnectionState.ERROR)
            stopAll()
            stopSelf()
            return START_NOT_STICKY
        }
    }

    /**
     * The run flag is read first because it decides below whether an alarm revives the service. A
     * self-restart is scheduled only when the run is still wanted, the user did not swipe the task
     * away and energy-saving mode is off.
     */
    override fun onDestroy() {
        val shouldRun = isRunRequested()
        running = false
        isRunning = false
        isEstablished = false
        VpnStatus.updateState(ConnectionState.DISCONNECTED)
        teardownNetworkCallback()
        teardownScreenStateReceiver()
        stopAll()
        // Newer platforms take a flag and older ones a boolean; both remove the notification with
        // the foreground state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            @Suppress("DEPRECATION")
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
        if (shouldRun && !stoppedByTaskRemoval && !simpleSurvivalProfile) {
            scheduleSelfRestart("onDestroy")
        } else if (shouldRun && !stoppedByTaskRemoval) {
            Log.i("SETI-TUN", "Skip self-restart onDestroy: simple survival profile")
        } else if (shouldRun) {
            Log.i("SETI-TUN", "Skip self-restart onDestroy: task removed by user")
        }
        super.onDestroy()
    }

    /**
     * The run flag is cleared first, so a later onDestroy sees shouldRun false and schedules no
     * self-restart.
     */
    override fun onRevoke() {
        // VPN permission revoked by the system/user: gracefully stop everything.
        // Reset to DISCONNECTED (not ERROR).
        setRunRequested(false)
        cancelSelfHealLease()
        running = false
        isRunning = false
        isEstablished = false
        VpnStatus.updateState(ConnectionState.DISCONNECTED)
        teardownNetworkCallback()
        teardownScreenStateReceiver()
        stopAll()
        super.onRevoke()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // User swiped app from recents: disable self-restart for this destroy cycle.
        // Keep run flag so next manual start can work, but avoid immediate revive.
        stoppedByTaskRemoval = true
        Log.i("SETI-TUN", "Task removed by user; self-restart disabled for this destroy cycle")
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Set by onTaskRemoved and reset only on the start path of onStartCommand.
     */
    @Volatile
    private var stoppedByTaskRemoval = false

    /**
     * Takes a baseline of the byte counters and then rebuilds the notification every 5 s while the
     * companion isRunning stays true. Negative counters at start mark TrafficStats as unsupported.
     */
    private fun startTrafficMonitor() {
        lastRx = TrafficStats.getUidRxBytes(appUid)
        lastTx = TrafficStats.getUidTxBytes(appUid)
        trafficStatsUnsupported = (lastRx < 0L || lastTx < 0L)
        lastTrafficChangeAtMs = System.currentTimeMillis()
        // The old loop is cancelled first, so repeated starts and restarts keep a single
        // notification loop.
        trafficJob?.cancel()
        trafficJob = CoroutineScope(Dispatchers.Default).launch {
            while (isRunning) {
                delay(5000)
                updateNotification()
            }
        }
    }

    private fun stopTrafficMonitor() {
        trafficJob?.cancel()
        trafficJob = null
    }

    /**
     * Each 10 s tick renews the self-heal lease, then checks in order: a start that overran its
     * timeout, a missing core process or tun descriptor, and finally an end-to-end probe on an
     * established session. Energy-saving mode skips all of this.
     */
    private fun startWatchdog() {
        if (simpleSurvivalProfile) {
            // Energy-saving mode: do not run periodic process/network checks.
            return
        }
        // All failure counters reset here, so a restart begins counting from zero.
        watchdogJob?.cancel()
        watchdogFailures = 0
        missingCoreFailures = 0
        degradationFailures = 0
        lastDegradationProbeAtMs = 0L
        watchdogJob = CoroutineScope(Dispatchers.IO).launch {
            while (isRunning) {
                delay(watchdogIntervalMs)
                // Without force, the lease is re-armed at most once per 60 s and each time pushed
                // 90 s ahead. While ticks keep coming it is moved forward before it fires; it
                // fires only after the loop has stopped.
                armSelfHealLease(reason = "watchdog-heartbeat")
                if (!isRunning) return@launch
                if (restarting) continue

                val now = System.currentTimeMillis()
                // Example: a start begun at t=0 and still running at the t=40 s tick exceeds 35 s.
                // The token is raised so the stuck thread's late results are dropped, the flags
                // are cleared under the lock, and a restart is scheduled.
                if (startInProgress) {
                    if (now - startStartedAtMs > startTimeoutMs) {
                        Log.w("SETI-WD", "Start timeout after ${now - startStartedAtMs}ms")
                        synchronized(stateLock) {
                            startToken += 1
                            startInProgress = false
                            restarting = false
                        }
                        scheduleRestart("start-timeout")
                    }
                    continue
                }

                // A start in progress is excluded above, so a missing process or descriptor here
                // means something died after starting.
                val procAlive = xrayProcess?.isAlive == true
                val tunReady = vpnInterface != null
                if (!startInProgress && (!procAlive || !tunReady)) {
                    missingCoreFailures += 1
                    Log.w(
                        "SETI-WD",
                        "Core check failed: processAlive=$procAlive vpnReady=$tunReady count=$missingCoreFailures"
                    )
                    // The counter resets before scheduling, so the next restart needs three fresh
                    // failures.
                    if (missingCoreFailures >= watchdogFailThreshold) {
                        missingCoreFailures = 0
                        scheduleRestart("watchdog-core-missing")
                    }
                } else {
                    missingCoreFailures = 0
                }

                // End-to-end probes are skipped while not established, during a start or restart,
                // or when the default network itself is not validated, so a plain loss of
                // connectivity is not blamed on the tunnel.
                if (!isEstablished || startInProgress || restarting || !isNetworkValidated()) {
                    continue
                }
                val connectedAt = establishedAtMs
                if (connectedAt <= 0L) continue
                // No probe in the first 10 s after connect, then at most one per 15 s; example:
                // connected at t=0, probes at about t=10 s, t=30 s, t=50 s on the 10 s tick grid.
                if (now - connectedAt < degradationProbeGraceAfterConnectMs) continue
                if (lastDegradationProbeAtMs > 0L &&
                    now - lastDegradationProbeAtMs < degradationProbeIntervalMs
                ) continue

                // The probe time is recorded before the blocking probe, so a slow probe still
                // starts the 15 s interval.
                lastDegradationProbeAtMs = now
                val probeOk = isTunnelE2eHealthyViaSocks("watchdog")
                if (probeOk) {
                    if (degradationFailures > 0) {
                        Log.i("SETI-WD", "E2E probe recovered; reset failures")
                    }
                    degradationFailures = 0
                    continue
                }

                degradationFailures += 1
                Log.w(
                    "SETI-WD",
                    "E2E probe failed $degradationFailures/$degradationProbeFailThreshold"
                )
                // With a threshold of 1, a single failed probe schedules "degradation-e2e", which
                // uses the 1.5 s fast cooldown.
                if (degradationFailures >= degradationProbeFailThreshold) {
                    degradationFailures = 0
                    scheduleRestart("degradation-e2e")
                }
            }
        }
    }

    /**
     * Clears the same counters startWatchdog resets, so state left from a stopped session cannot
     * count toward a new one.
     */
    private fun stopWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = null
        watchdogFailures = 0
        missingCoreFailures = 0
        degradationFailures = 0
        lastDegradationProbeAtMs = 0L
    }

    /**
     * Registers for screen-on and user-present broadcasts, which trigger a resume probe. From API
     * 33 the receiver is registered as not exported. A registration failure is logged and the
     * service runs without it.
     */
    private fun setupScreenStateReceiver() {
        if (simpleSurvivalProfile) return
        if (screenStateReceiver != null) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.action ?: return
                if (action == Intent.ACTION_SCREEN_ON || action == Intent.ACTION_USER_PRESENT) {
                    scheduleResumeProbe(action)
                }
            }
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(receiver, filter)
            }
            screenStateReceiver = receiver
        } catch (t: Throwable) {
            Log.w("SETI-TUN", "Screen-state receiver register failed", t)
        }
    }

    /**
     * Unregister errors, for example a receiver that was never registered, are ignored; the field
     * is cleared in any case.
     */
    private fun teardownScreenStateReceiver() {
        try {
            screenStateReceiver?.let { unregisterReceiver(it) }
        } catch (_: Exception) {
        } finally {
            screenStateReceiver = null
        }
    }

    /**
     * Probes the tunnel shortly after the screen wakes. Example: SCREEN_ON at t=0 probes at 0.6 s;
     * USER_PRESENT at t=3 s is dropped by the 12 s debounce. The state is checked again after the
     * delay because a restart or stop may have begun meanwhile.
     */
    private fun scheduleResumeProbe(trigger: String) {
        if (simpleSurvivalProfile) return
        if (!conservativeProfile) return
        if (!running || !isEstablished || startInProgress || restarting) return
        val now = System.currentTimeMillis()
        if (lastResumeProbeAtMs > 0L && now - lastResumeProbeAtMs < resumeProbeDebounceMs) return
        lastResumeProbeAtMs = now
        // A newer trigger replaces a probe that has not run yet.
        resumeProbeJob?.cancel()
        resumeProbeJob = CoroutineScope(Dispatchers.IO).launch {
            delay(resumeProbeDelayMs)
            if (!running || !isEstablished || startInProgress || restarting) return@launch
            val healthy = isTunnelE2eHealthyViaSocks(trigger)
            if (healthy) {
                Log.i("SETI-WD", "Resume probe ok ($trigger)")
            } else {
                Log.w("SETI-WD", "Resume probe failed ($trigger), scheduling restart")
                scheduleRestart("resume-probe-failed")
            }
        }
    }

    /**
     * Probes the tunnel 1.2 s after a capability change or loss of validation on the same network
     * handle, at most once per 8 s. A failure schedules "network-stall", which uses the 1.5 s fast
     * cooldown.
     */
    private fun scheduleNetworkTransitionProbe(trigger: String) {
        if (simpleSurvivalProfile) return
        if (!running || !isEstablished || startInProgress || restarting) return
        val now = System.currentTimeMillis()
        if (lastNetworkTransitionProbeAtMs > 0L &&
            now - lastNetworkTransitionProbeAtMs < networkTransitionProbeDebounceMs
        ) {
            Log.i("SETI-WD", "Skip network transition probe (debounce): $trigger")
            return
        }
        lastNetworkTransitionProbeAtMs = now
        networkTransitionProbeJob?.cancel()
        networkTransitionProbeJob = CoroutineScope(Dispatchers.IO).launch {
            delay(networkTransitionProbeDelayMs)
            if (!running || !isEstablished || startInProgress || restarting) return@launch
            val healthy = isTunnelE2eHealthyViaSocks(trigger)
            if (healthy) {
                Log.i("SETI-WD", "Network transition probe ok ($trigger)")
            } else {
                Log.w("SETI-WD", "Network transition probe failed ($trigger), scheduling restart")
                scheduleRestart("network-stall")
            }
        }
    }

    /**
     * Time of the last traffic-triggered probe; stopAll resets it to zero.
     */
    @Volatile
    private var lastTrafficHealthProbeAtMs = 0L
    private val trafficHealthProbeDelayMs = 800L
    private val trafficHealthProbeDebounceMs = 12_000L

    /**
     * Called from updateNotification whenever bytes moved. It needs a validated network and 10 s
     * since connect. With constant traffic, the 5 s notification tick and the 12 s debounce give
     * probes at about t=0, 15, 30 s. A failure schedules "traffic-health-failed".
     */
    private fun scheduleTrafficHealthProbe(trigger: String) {
        if (simpleSurvivalProfile) return
        if (!running || !isEstablished || startInProgress || restarting) return
        if (!isNetworkValidated()) return
        val connectedAt = establishedAtMs
        if (connectedAt <= 0L) return
        if (System.currentTimeMillis() - connectedAt < degradationProbeGraceAfterConnectMs) return
        val now = System.currentTimeMillis()
        if (lastTrafficHealthProbeAtMs > 0L &&
            now - lastTrafficHealthProbeAtMs < trafficHealthProbeDebounceMs
        ) return
        lastTrafficHealthProbeAtMs = now
        trafficHealthProbeJob?.cancel()
        trafficHealthProbeJob = CoroutineScope(Dispatchers.IO).launch {
            delay(trafficHealthProbeDelayMs)
            if (!running || !isEstablished || startInProgress || restarting) return@launch
            val healthy = isTunnelE2eHealthyViaSocks(trigger)
            if (healthy) {
                Log.i("SETI-WD", "Traffic health probe ok ($trigger)")
            } else {
                Log.w("SETI-WD", "Traffic health probe failed ($trigger), scheduling restart")
                scheduleRestart("traffic-health-failed")
            }
        }
    }

    /**
     * Each probe kind keeps its own job, so a new probe cancels only a pending probe of the same
     * kind; stopAll cancels all three.
     */
    private var resumeProbeJob: Job? = null
    private var networkTransitionProbeJob: Job? = null
    private var trafficHealthProbeJob: Job? = null
    @Volatile private var lastNetworkTransitionProbeAtMs = 0L
    private val networkTransitionProbeDelayMs = 1_200L
    private val networkTransitionProbeDebounceMs = 8_000L

    /**
     * Periodically re-validates license state: a local offline-lease check
     * plus a periodic server recheck to catch revoke cases.
     */
    private fun startLicenseMonitor() {
        // Started only after a verified connect. The first check comes after the 30 s warm-up plus
        // one 15 s interval. A new call cancels the previous loop.
        licenseJob?.cancel()
        licenseJob = CoroutineScope(Dispatchers.IO).launch {
            // Initial grace window to avoid false negatives during startup/network warmup.
            delay(30_000)
            // Starts at zero, so the first server recheck runs once elapsedRealtime passes 15
            // minutes. On a device booted less recently the server check waits until then.
            var lastServerRecheckAtElapsed = 0L
            while (isRunning) {
                delay(offlineLicenseCheckIntervalMs)
                if (!isRunning) return@launch
                // Checks pause while the session is not established but resume without a restart
                // once it is.
                if (!isEstablished) continue

                // Fast local guard based on last successful check/expiry date.
                val offlineState = SubscriptionPrefs.getOfflineAccessState(this@SetiVpnService)
                // An inactive lease with status "expired" or "blocked" stops the VPN. Any other
                // inactive status only ends this monitor and leaves the VPN running.
                if (!offlineState.isActive) {
                    if (offlineState.status == "expired") {
                        SubscriptionPrefs.setExpired(this@SetiVpnService)
                        stopForLicenseFailure("Subscription expired")
                    } else if (offlineState.status == "blocked") {
                        stopForLicenseFailure("Access blocked")
                    }
                    return@launch
                }

                val nowElapsed = SystemClock.elapsedRealtime()
                if (nowElapsed - lastServerRecheckAtElapsed < licenseRecheckIntervalMs) continue
                lastServerRecheckAtElapsed = nowElapsed

                try {
                    // The device's ANDROID_ID is the identifier in the check path, the same
                    // request refreshConfigsAfterConnected sends.
                    val hwid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                    val client = OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build()
                    // A null response means the request failed. The loop keeps going, and the next
                    // server attempt comes one full recheck interval later because the timestamp
                    // was already updated.
                    val (response, error) = BackendApi.makeApiRequest(client, "/check/$hwid")
                    if (response == null) {
                        Log.w("SETI-XRAY", "License recheck: API unreachable: ${error?.message}")
                        continue
                    }
                    try {
                        // 403 and 404 are the two codes that stop the VPN; every other code is
                        // only checked for success below.
                        when (response.code) {
                            403 -> {
                                Log.w("SETI-XRAY", "License recheck: subscription expired -> stop")
                                SubscriptionPrefs.setExpired(this@SetiVpnService)
                                stopForLicenseFailure("Subscription expired")
                                return@launch
                            }
                            404 -> {
                                Log.w("SETI-XRAY", "License recheck: device not registered -> stop")
                                stopForLicenseFailure("Device not registered")
                                return@launch
                            }
                        }
                        if (!response.isSuccessful) continue
                        val body = response.body?.string().orEmpty()
                        // A body that does not parse as JSON skips this round without stopping.
                        val json = runCatching { JSONObject(body) }.getOrNull() ?: continue
                        if (json.optString("status") == "registered") {
                            // The primary-mode flag is read before and after the update, so a
                            // remotely toggled mode leads to a restart with the new runtime
                            // config.
                            val previousPrimaryMode = ConfigStore.isPrimaryModeEnabled(this@SetiVpnService)
                            SubscriptionPrefs.updateFromJson(this@SetiVpnService, json)
                            if (json.has("configs") || json.has("primary_config")) {
                                ConfigStore.saveFromApiJson(this@SetiVpnService, json, false)
                            }
                            val currentPrimaryMode = ConfigStore.isPrimaryModeEnabled(this@SetiVpnService)
                            maybeRestartForModePreferenceChange(previousPrimaryMode, currentPrimaryMode)
                        }
                    } finally {
                        // The response is closed on every path, including the return@launch
                        // branches above.
                        response.close()
                    }
                } catch (t: Throwable) {
                    Log.w("SETI-XRAY", "License recheck failed", t)
                }
            }
        }
    }

    private fun stopLicenseMonitor() {
        licenseJob?.cancel()
        licenseJob = null
    }

    /**
     * Shows the reason as an ERROR, then clears the run flag before stopAll, so stopAll also
     * cancels the self-heal lease and no alarm revives the service.
     */
    private fun stopForLicenseFailure(reason: String) {
        ConnectionError.setReason(reason)
        VpnStatus.updateState(ConnectionState.ERROR)
        setRunRequested(false)
        running = false
        isRunning = false
        stopAll()
        stopSelf()
    }

    /**
     * Rebuilds the notification from counter deltas over the last 5 s. Example: rx going from
     * 1,000,000 to 1,512,000 gives 512,000 / 5 = 102,400 B/s, shown as "100 KB/s". Any byte
     * movement may also trigger a traffic health probe.
     */
    private fun updateNotification() {
        if (!isRunning) return
        try {
            val currentRx = TrafficStats.getUidRxBytes(appUid)
            val currentTx = TrafficStats.getUidTxBytes(appUid)
            val hasTrafficCounters = currentRx >= 0L && currentTx >= 0L
            if (!hasTrafficCounters) {
                trafficStatsUnsupported = true
            }

            // A counter that went down gives a negative difference; it is clamped to zero, not
            // shown as a negative speed.
            val rxDelta = if (hasTrafficCounters) (currentRx - lastRx).coerceAtLeast(0L) else 0L
            val txDelta = if (hasTrafficCounters) (currentTx - lastTx).coerceAtLeast(0L) else 0L

            if (hasTrafficCounters && (rxDelta > 0L || txDelta > 0L)) {
                lastTrafficChangeAtMs = System.currentTimeMillis()
                if (!simpleSurvivalProfile) {
                    scheduleTrafficHealthProbe("traffic-activity")
                }
            }

            // The baseline moves only on valid readings, so a negative sample does not turn into a
            // huge delta on the next tick.
            if (hasTrafficCounters) {
                lastRx = currentRx
                lastTx = currentTx
            }

            // The deltas cover the 5 s refresh interval, so they are divided into per-second speeds.
            val notification = buildNotification(
                downSpeed = formatSpeed(rxDelta / 5),
                upSpeed = formatSpeed(txDelta / 5)
            )
            notificationManager.notify(NOTIFICATION_ID, notification)
        } catch (t: Throwable) {
            Log.w("SETI-TUN", "Notification update failed", t)
        }
    }

    /**
     * Integer bytes per second to text: at least 1,048,576 shows one decimal in MB/s (1,572,864
     * gives "1.5 MB/s"), at least 1,024 shows whole KB/s, anything lower shows bytes.
     * String.format uses the default locale, so the decimal separator follows the device.
     */
    private fun formatSpeed(bytes: Long): String {
        return when {
            bytes >= 1024 * 1024 -> String.format("%.1f MB/s", bytes / 1_048_576f)
            bytes >= 1024 -> String.format("%.0f KB/s", bytes / 1024f)
            else -> "$bytes B/s"
        }
    }

    /**
     * Used by startForeground and by every 5 s update. Posting under the same NOTIFICATION_ID
     * replaces the notification, and setOnlyAlertOnce keeps the updates silent.
     */
    private fun buildNotification(
        downSpeed: String = "0 B/s",
        upSpeed: String = "0 B/s"
    ): Notification {
        val channelId = ensureChannel()

        // Stop goes through a broadcast to StopVpnReceiver.
        val stopIntent = Intent(this, StopVpnReceiver::class.java)
        // Request code 0 with an immutable flag; the button sends the broadcast rather than
        // stopping the service directly.
        val stopPendingIntent = PendingIntent.getBroadcast(
            this,
            0,
            stopIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("SETI VPN")
            .setContentText("↓ $downSpeed   ↑ $upSpeed")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(largeIcon)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Остановить", stopPendingIntent)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    /**
     * Called on every notification build. Creating a channel whose id already exists does not add
     * a second channel.
     */
    private fun ensureChannel(): String {
        val channelId = "seti_vpn_status"
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            channelId,
            "Статус VPN",
            NotificationManager.IMPORTANCE_LOW
        )
        manager.createNotificationChannel(channel)
        return channelId
    }

    /**
     * Builds the tun interface with one private IPv4 address, a default IPv4 route, the fixed DNS
     * server and MTU 1360. It pins the last known network as the underlying network and excludes
     * this package plus every bypass package. A null result is treated as failure by
     * startCoreAndTun.
     */
    private fun establishVpn(): ParcelFileDescriptor? {
        val builder = Builder()
        builder.setSession("SETI VPN")

        // virtual IPv4 only
        builder.addAddress("172.16.0.2", 24)
        builder.addRoute("0.0.0.0", 0)
        addStableVpnDns(builder)
        builder.setMtu(1360)
        if (conservativeProfile) {
            // Before the first network event lastNetwork is null and no underlying network is set.
            lastNetwork?.let { activeNetwork ->
                builder.setUnderlyingNetworks(arrayOf(activeNetwork))
            }
        }

        // Keep the service UID always outside tun to avoid self-routing loops.
        val excludedPackages = linkedSetOf(packageName)
        // The set keeps insertion order and drops duplicates, so this package is added once and
        // first even if it is also in the bypass list.
        excludedPackages += AppBypassPrefs.getBypassPackages(this).filter { it != packageName }

        // Each package is added on its own, so an uninstalled bypass app is logged and skipped
        // without stopping the interface from being built.
        excludedPackages.forEach { pkg ->
            try {
                builder.addDisallowedApplication(pkg)
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("SETI-TUN", "Bypass package not found: $pkg")
            } catch (e: Exception) {
                Log.w("SETI-TUN", "Failed to disallow package: $pkg", e)
            }
        }

        return builder.establish()
    }

    /**
     * Adds the single fixed resolver. If adding it throws, the failure is only logged and
     * establishVpn continues without it.
     */
    private fun addStableVpnDns(builder: Builder) {
        // Use a fixed internal resolver for VPN-managed traffic.
        val dnsServers = listOf("198.18.0.2")
        dnsServers.forEach { dns ->
            try {
                builder.addDnsServer(dns)
            } catch (e: Exception) {
                Log.w("SETI-TUN", "Failed to add VPN DNS server: $dns", e)
            }
        }
        Log.i("SETI-TUN", "Using VPN DNS: ${dnsServers.joinToString()}")
    }

    /**
     * Creates the lock once per service instance; without reference counting, a single release
     * frees it however often acquire ran. It is taken without a timeout and held until stopAll
     * releases it.
     */
    private fun ensureWakeLock() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "SetiVPN::VpnWakeLock"
            )
            wakeLock?.setReferenceCounted(false)
        }
        if (wakeLock?.isHeld != true) {
            try {
                wakeLock?.acquire()
            } catch (e: Exception) {
                Log.w("SETI-TUN", "WakeLock acquire failed", e)
            }
        }
    }

    /**
     * Returns false when a start is already running, which performRestart uses to cancel its own
     * restart. Otherwise it marks the start, stamps its time and new token under the lock, and
     * runs startCoreAndTun on a new thread.
     */
    private fun ensureStarted(): Boolean {
        synchronized(stateLock) {
            if (startInProgress) {
                Log.i("SETI-TUN", "Start already in progress; skip")
                return false
            }
            startInProgress = true
            startStartedAtMs = System.currentTimeMillis()
            startToken += 1
            val token = startToken
            // A crash on the start thread becomes an ERROR state and a full stop, not an uncaught
            // exception.
            Thread {
                try {
                    startCoreAndTun(token)
                } catch (t: Throwable) {
                    Log.e("SETI-TUN", "startCoreAndTun crashed", t)
                    ConnectionError.setReason("service")
                    VpnStatus.updateState(ConnectionState.ERROR)
                    stopAll()
                    stopSelf()
                } finally {
                    // Both flags are cleared even on failure, so the watchdog and scheduleRestart
                    // are not blocked afterwards. A stale thread leaves a newer start's flags alone.
                    synchronized(stateLock) {
                        if (token == startToken) {
                            startInProgress = false
                            restarting = false
                        }
                    }
                }
            }.start()
            return true
        }
    }

    /**
     * Starts the pieces in order: core process, tun descriptor, Tun2Socks, then a post-connect
     * verification coroutine. After each blocking step the token is checked again, and a result
     * that arrives for a superseded start is destroyed or closed, not stored.
     */
    private fun startCoreAndTun(token: Int) {
        if (!isStartTokenCurrent(token)) return
        // Parts that already exist are kept, so this method only fills in what is missing.
        if (xrayProcess == null) {
            val result = XrayRunner.start(this)
            if (!isStartTokenCurrent(token)) {
                // The process may have started for a start that is no longer current, so it is
                // destroyed, not adopted.
                result.getOrNull()?.destroy()
                return
            }
            if (result.isFailure) {
                Log.e("SETI-XRAY", "Xray runner failed", result.exceptionOrNull())
                isEstablished = false
                ConnectionError.setReason("xray")
                VpnStatus.updateState(ConnectionState.ERROR)
                // stopAll raises the token and clears restarting and startInProgress, so
                // scheduleRestart can accept the 3 s retry right away and this thread's finally
                // block leaves the flags alone.
                stopAll(releaseWakeLock = false)
                scheduleRestart("xray-start-failed", 3000)
                return
            }
            // The field is set before monitoring begins, so the exit monitor's identity check
            // matches this process.
            xrayProcess = result.getOrNull()
            Log.i("SETI-XRAY", "Xray runner started")
            // Watch for an unexpected Xray exit in the background.
            monitorXray(result.getOrNull())
        }

        if (vpnInterface == null) {
            // Establishing can block; the token check right after closes a descriptor obtained for
            // a start that was abandoned meanwhile.
            vpnInterface = establishVpn()
            if (!isStartTokenCurrent(token)) {
                try {
                    vpnInterface?.close()
                } catch (_: Exception) {
                }
                vpnInterface = null
                return
            }
            if (vpnInterface == null) {
                Log.e("SETI-TUN", "Failed to establish VPN interface")
                isEstablished = false
                ConnectionError.setReason("vpn_interface")
                VpnStatus.updateState(ConnectionState.ERROR)
                stopAll(releaseWakeLock = false)
                scheduleRestart("vpn-establish-failed", 3000)
                return
            }

            // Tun2Socks receives the descriptor that stopAll closes later, after it has stopped
            // Tun2Socks.
            tun2Socks = Tun2Socks(this, vpnInterface!!)
            try {
                tun2Socks?.start()
            } catch (t: Throwable) {
                Log.e("SETI-TUN", "tun2socks start failed", t)
                isEstablished = false
                ConnectionError.setReason("tun2socks")
                VpnStatus.updateState(ConnectionState.ERROR)
                stopAll(releaseWakeLock = false)
                scheduleRestart("tun2socks-start-failed", 3000)
                return
            }
        }

        // Everything started, but we are NOT established until startup probes pass.
        if (!isStartTokenCurrent(token)) return
        // The session stays unestablished until a probe passes. Emergency mode shows RECONNECTING
        // so the status reflects the fallback config.
        isEstablished = false
        if (VpnStatus.isEmergencyModeEnabled()) {
            VpnStatus.updateState(ConnectionState.RECONNECTING)
        } else {
            VpnStatus.updateState(ConnectionState.CONNECTING)
        }

        // Post-connect verification: wait then verify current config.
        // If it fails after retries, fall back to a reserve config.
        postConnectJob?.cancel()
        // Waits 1.5 s, then verifies through SOCKS probes. Success marks the session established.
        // Failure tries a reserve config, then a legacy switch, and each successful switch enables
        // emergency mode and restarts. If neither works, the state becomes ERROR and no restart is
        // scheduled here.
        postConnectJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                delay(1500)  // Wait for Xray to fully start
                if (!isStartTokenCurrent(token)) return@launch

                Log.i("SETI-XRAY", "Post-connect: probing end-to-end SOCKS route with retries...")

                val verified = verifyPrimaryConnectivityWithRetries(token)

                if (verified) {
                    if (!isStartTokenCurrent(token)) return@launch
                    // isEstablished is set before establishedAtMs, and resetRecoveryWindow closes
                    // any recovery that led to this connect.
                    isEstablished = true
                    establishedAtMs = System.currentTimeMillis()
                    resetRecoveryWindow()
                    ConnectionError.clear()
                    VpnStatus.updateState(ConnectionState.CONNECTED)
                    if (VpnStatus.isEmergencyModeEnabled()) {
                        Log.i("SETI-XRAY", "Post-connect: emergency config verified")
                    } else {
                        Log.i("SETI-XRAY", "Post-connect: primary config verified")
                    }
                    // The refresh may stop the service on a 403 or 404. In that case isRunning is
                    // already false when the license monitor starts, and its loop exits.
                    refreshConfigsAfterConnected()
                    // Start license enforcement once connected.
                    startLicenseMonitor()
                } else {
                    Log.w("SETI-XRAY", "E2E SOCKS probe failed after retries, switching to reserve pool...")
                    VpnStatus.updateState(ConnectionState.RECONNECTING)

                    // Emergency mode is set before the restart, so the next verification probes
                    // the full target list.
                    val reserveSelected = ConfigSelector.selectFromReservePool(this@SetiVpnService)
                    if (reserveSelected) {
                        if (!isStartTokenCurrent(token)) return@launch
                        VpnStatus.setEmergencyMode(true)
                        VpnStatus.updateState(ConnectionState.RECONNECTING)
                        Log.i("SETI-XRAY", "Reserve config selected, restarting VPN (emergency mode)...")
                        // Restart Xray with the selected reserve (emergency) runtime config
                        Handler(Looper.getMainLooper()).post {
                            performRestart("reserve-fallback")
                        }
                    } else {
                        // No reserve configs available — try legacy configs as last resort
                        Log.w("SETI-XRAY", "No reserve configs, trying legacy switch...")
                        val legacySuccess = ConfigSelector.verifyAndSwitch(this@SetiVpnService)
                        if (legacySuccess) {
                            if (!isStartTokenCurrent(token)) return@launch
                            VpnStatus.setEmergencyMode(true)
                            VpnStatus.updateState(ConnectionState.RECONNECTING)
                            Handler(Looper.getMainLooper()).post {
                                performRestart("config-switch")
                            }
                        } else {
                            ConnectionError.setReason("network")
                            VpnStatus.updateState(ConnectionState.ERROR)
                        }
                    }
                }
            } catch (e: Exception) {
                // Cancellation comes from stopAll or a newer start cancelling postConnectJob and
                // is not an error.
                if (e is CancellationException) return@launch
                Log.w("SETI-XRAY", "Post-connect verify failed: ${e.message}")
                ConnectionError.setReason("network")
                VpnStatus.updateState(ConnectionState.ERROR)
            }
        }
    }

    /**
     * Picks the target list by emergency mode and makes up to three attempts, with a 1 s pause
     * after each of the first two. It returns true on the first attempt where any target answers
     * and false once the token is stale or all attempts failed.
     */
    private suspend fun verifyPrimaryConnectivityWithRetries(token: Int): Boolean {
        val startupTargets = if (VpnStatus.isEmergencyModeEnabled()) {
            startupProbeTargets
        } else {
            primaryStartupProbeTargets
        }
        val targetsLabel = startupTargets.joinToString(separator = "/") { it.name }
        // The return inside repeat leaves the whole function, because repeat's lambda is inlined.
        repeat(primaryVerifyRetries + 1) { attempt ->
            if (!isStartTokenCurrent(token)) return false
            Log.i("SETI-XRAY", "Startup probe attempt ${attempt + 1}/${primaryVerifyRetries + 1} ($targetsLabel)")
            if (isAnyStartupProbeReachableViaSocks(startupTargets)) {
                return true
            }
            if (attempt < primaryVerifyRetries) {
                delay(primaryVerifyBackoffMs)
            }
        }
        return false
    }

    /**
     * Targets are tried one after another; any stops at the first one that answers, so later
     * targets are contacted only after earlier ones fail.
     */
    private suspend fun isAnyStartupProbeReachableViaSocks(
        targets: List<StartupProbeTarget> = startupProbeTargets
    ): Boolean = coroutineScope {
        targets.any { target -> isStartupEndpointReachableViaSocks(target) }
    }

    /**
     * Sends HEAD and then GET through the local SOCKS port. Redirects are not followed, so a 301
     * or 302 counts as success. Example: HEAD throws on timeout, GET returns 403, and the target
     * is reachable. A response that is not valid HTTP gives -1, which fails the range check and
     * moves on to the next method.
     */
    internal fun isStartupEndpointReachableViaSocks(
        target: StartupProbeTarget
    ): Boolean {
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10808))
        listOf("HEAD", "GET").forEach { method ->
            try {
                val connection = URL(target.url).openConnection(proxy) as HttpURLConnection
                connection.connectTimeout = probeTimeoutMs
                connection.readTimeout = probeTimeoutMs
                connection.instanceFollowRedirects = false
                connection.requestMethod = method
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)")
                val code = connection.responseCode
                // The connection is released before the code is checked, so each method's attempt
                // opens its own connection.
                connection.disconnect()
                // Any valid HTTP answer means the end-to-end route works.
                if (code in 200..599) {
                    Log.d("SETI-XRAY", "Startup probe ${target.name} ok via $method: HTTP $code")
                    return true
                }
            } catch (e: Exception) {
                Log.d("SETI-XRAY", "Startup probe ${target.name} failed via $method: ${e.message}")
            }
        }
        return false
    }

    /**
     * Uses the default full target list no matter which mode is on, and only adds a log line with
     * the trigger name.
     */
    private suspend fun isTunnelE2eHealthyViaSocks(trigger: String): Boolean {
        val ok = isAnyStartupProbeReachableViaSocks()
        if (ok) {
            Log.d("SETI-XRAY", "E2E probe ok ($trigger)")
            return true
        }
        Log.w("SETI-XRAY", "E2E probe failed ($trigger)")
        return false
    }

    /**
     * Fetches account and config data once after a verified connect. The timestamp is saved before
     * the request, so a failed call also counts: a reconnect 20 s later skips the refresh, one 40
     * s later runs it.
     */
    private suspend fun refreshConfigsAfterConnected() {
        try {
            val prefs = getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
            val nowMs = System.currentTimeMillis()
            val lastRefreshMs = prefs.getLong("post_connect_refresh_ms", 0L)
            if (lastRefreshMs > 0 && nowMs - lastRefreshMs < postConnectRefreshDebounceMs) return
            prefs.edit().putLong("post_connect_refresh_ms", nowMs).apply()

            val hwid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            val client = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            val (response, error) = BackendApi.makeApiRequest(client, "/check/$hwid")
            if (response == null) {
                Log.w("SETI-XRAY", "Post-connect refresh: API unreachable: ${error?.message}")
                return
            }
            try {
                // Any received response marks the check time, even a 403, a 404 or a server error.
                SubscriptionPrefs.markChecked(this)
                val body = response.body?.string().orEmpty()
                // 403 and 404 stop the VPN here with the same sequence as stopForLicenseFailure.
                when (response.code) {
                    403 -> {
                        Log.w("SETI-XRAY", "Post-connect refresh: subscription expired")
                        SubscriptionPrefs.setExpired(this)
                        ConnectionError.setReason("Subscription expired")
                        VpnStatus.updateState(ConnectionState.ERROR)
                        setRunRequested(false)
                        running = false
                        isRunning = false
                        stopAll()
                        stopSelf()
                        return
                    }
                    404 -> {
                        Log.w("SETI-XRAY", "Post-connect refresh: device not registered")
                        ConnectionError.setReason("Device not registered")
                        VpnStatus.updateState(ConnectionState.ERROR)
                        setRunRequested(false)
                        running = false
                        isRunning = false
                        stopAll()
                        stopSelf()
                        return
                    }
                }

                // Other non-success codes, invalid JSON or a status other than "registered" only
                // log and leave the session running.
                if (!response.isSuccessful) {
                    Log.w("SETI-XRAY", "Post-connect refresh: HTTP ${response.code}")
                    return
                }
                val json = try {
                    JSONObject(body)
                } catch (e: Exception) {
                    Log.w("SETI-XRAY", "Post-connect refresh: invalid JSON: ${e.message}")
                    return
                }
                if (json.optString("status") != "registered") {
                    Log.w("SETI-XRAY", "Post-connect refresh: status=${json.optString("status")}")
                    return
                }

                // Saves new subscription data and configs, then restarts only if the remote
                // primary-mode flag changed.
                val previousPrimaryMode = ConfigStore.isPrimaryModeEnabled(this)
                SubscriptionPrefs.updateFromJson(this, json)
                if (json.has("configs") || json.has("primary_config")) {
                    val saved = ConfigStore.saveFromApiJson(this, json, false)
                    Log.i("SETI-XRAY", "Post-connect refresh: saved=$saved")
                }
                val currentPrimaryMode = ConfigStore.isPrimaryModeEnabled(this)
                maybeRestartForModePreferenceChange(previousPrimaryMode, currentPrimaryMode)
            } finally {
                response.close()
            }
        } catch (e: Exception) {
            Log.w("SETI-XRAY", "Post-connect refresh failed: ${e.message}")
        }
    }

    /**
     * Does nothing if the mode is unchanged. Otherwise it applies the desired runtime config and
     * posts a restart whose reason names the new mode. When no runtime config can be applied, the
     * switch is skipped and the current tunnel keeps running.
     */
    private suspend fun maybeRestartForModePreferenceChange(
        previousPrimaryMode: Boolean,
        currentPrimaryMode: Boolean
    ) {
        if (previousPrimaryMode == currentPrimaryMode) return
        Log.i(
            "SETI-XRAY",
            "Remote mode flag changed: primary_mode_enabled ${previousPrimaryMode} -> ${currentPrimaryMode}"
        )

        val applied = ConfigStore.applyDesiredRuntimeConfig(this, true)
        if (!applied) {
            Log.w("SETI-XRAY", "Remote mode switch skipped: no runtime config available")
            return
        }

        VpnStatus.updateState(ConnectionState.RECONNECTING)
        Handler(Looper.getMainLooper()).post {
            performRestart(
                if (currentPrimaryMode) "remote-primary-enabled" else "remote-primary-disabled"
            )
        }
    }

    /**
     * Read by the watchdog to measure how long the current start has been running.
     */
    @Volatile
    private var startStartedAtMs: Long = 0L

    /**
     * Both conditions are needed: stopAll raises the token, and a stopped service clears running.
     */
    private fun isStartTokenCurrent(token: Int): Boolean =
        running && token == startToken

    /**
     * One thread per process, blocked in waitFor. After the process exits it schedules a restart
     * only if the service still runs and this process is still the current one.
     */
    private fun monitorXray(process: Process?) {
        if (process == null) return
        Thread {
            try {
                process.waitFor()
                if (!running) return@Thread
                if (process != xrayProcess) return@Thread
                Log.w("SETI-XRAY", "Xray exited, scheduling restart")
                scheduleRestart("xray-exit")
            } catch (e: Exception) {
                Log.w("SETI-XRAY", "Xray monitor stopped", e)
            }
        }.start()
    }

    /**
     * Central restart gate. In full mode it checks, in order, the 45 s recovery timeout, the
     * 4-per-minute limit, and then a reason-based cooldown. Example: "network-changed" with a
     * 1,500 ms base, 800 ms after the last restart, has a 2,000 ms cooldown, so 1,200 ms are left
     * and the delay is max(1500, 1200) = 1,500 ms.
     */
    private fun scheduleRestart(reason: String, baseDelayMs: Long = 0L) {
        if (!running) return
        // A restart that is already running absorbs new requests; the request is dropped, not
        // queued.
        if (restarting) {
            return
        }

        // Energy-saving: no continuous healing, no exponential backoff – simple survival only.
        if (simpleSurvivalProfile) {
            scheduleSimpleRestart(reason, baseDelayMs)
            return
        }

        val now = System.currentTimeMillis()
        // recoveryWindowStartMs is cleared only by resetRecoveryWindow, that is on service start,
        // a verified connect, a cancelled network restart on a verified tunnel or a failed
        // recovery. Restarts that never reach a verified connection therefore give up 45 s after
        // the first request.
        if (recoveryWindowStartMs == 0L) {
            // First request of a recovery starts the timeout clock.
            recoveryWindowStartMs = now
        } else if (now - recoveryWindowStartMs >= recoveryTimeoutMs) {
            Log.w(
                "SETI-TUN",
                "Recovery timeout reached (${now - recoveryWindowStartMs}ms): $reason"
            )
            failRecoveryAndStop(reason)
            return
        }

        // A gap longer than 60 s since the window began starts a new window with a zero count.
        if (restartWindowStartMs == 0L || now - restartWindowStartMs > restartWindowMs) {
            restartWindowStartMs = now
            restartWindowCount = 0
        }

        if (restartWindowCount >= restartMaxAttempts) {
            Log.w(
                "SETI-TUN",
                "Skip restart (limit $restartMaxAttempts/${restartWindowMs} ms): $reason"
            )
            scheduleRestartLimitFallback(reason)
            return
        }

        // With no earlier restart the elapsed time is treated as unbounded, so the cooldown wait
        // is zero.
        val elapsedSinceLast = if (lastRestartAtMs == 0L) Long.MAX_VALUE else now - lastRestartAtMs
        val cooldownBudgetMs = when {
            reason == "network-lost" || reason == "network-changed" -> networkRestartCooldownMs
            reason == "network-stall" -> fastRecoveryRestartCooldownMs
            reason == "resume-probe-failed" || reason == "xray-exit" -> fastRecoveryRestartCooldownMs
            reason == "traffic-health-failed" -> fastRecoveryRestartCooldownMs
            reason.startsWith("degradation-") -> fastRecoveryRestartCooldownMs
            else -> restartCooldownMs
        }
        // Example: "watchdog-core-missing" uses the 6,000 ms default; 2,000 ms after the last
        // restart gives a 4,000 ms wait.
        val cooldownWaitMs = if (elapsedSinceLast >= cooldownBudgetMs) 0L else cooldownBudgetMs - elapsedSinceLast
        val delayMs = maxOf(baseDelayMs, cooldownWaitMs)

        Log.i("SETI-TUN", "Schedule restart in ${delayMs}ms (cooldown=${cooldownBudgetMs}ms): $reason")
        // Only one restart is queued: a newer request replaces both the reason and the timer of
        // the pending one.
        pendingRestartReason = reason
        restartHandler.removeCallbacks(restartRunnable)
        restartHandler.postDelayed(restartRunnable, delayMs)
    }

    /**
     * Energy-saving variant without windows or timeouts. Example: 2 s after the last restart the
     * delay is 6,000 − 2,000 = 4,000 ms; with no recent restart it is 1,500 ms. Either result is
     * raised to the base delay if that is larger.
     */
    private fun scheduleSimpleRestart(reason: String, baseDelayMs: Long) {
        val now = System.currentTimeMillis()
        val elapsed = if (lastRestartAtMs == 0L) Long.MAX_VALUE else now - lastRestartAtMs
        val delayMs = maxOf(baseDelayMs, if (elapsed < restartCooldownMs) restartCooldownMs - elapsed else 1500L)
        // The restart time is recorded when scheduling, so back-to-back requests keep pushing one
        // another out by the cooldown.
        lastRestartAtMs = now
        Log.i("SETI-TUN", "Schedule simple restart in ${delayMs}ms: $reason")
        pendingRestartReason = reason
        restartHandler.removeCallbacks(restartRunnable)
        restartHandler.postDelayed(restartRunnable, delayMs)
    }

    /**
     * Drops a queued network restart once a validated network is seen again. Other queued reasons
     * are left in place.
     */
    private fun cancelPendingNetworkRestartIfStable() {
        if (pendingRestartReason == "network-lost" || pendingRestartReason == "network-changed") {
            restartHandler.removeCallbacks(restartRunnable)
            pendingRestartReason = null
            // The verified tunnel stayed up, so the recovery window this request opened closes.
            if (isEstablished) resetRecoveryWindow()
            Log.i("SETI-TUN", "Cancel pending restart (network stable)")
        }
    }

    /**
     * Runs on the main looper. A start still in progress defers the restart by 1 s through
     * scheduleRestart. Otherwise it counts the attempt in the window, arms network suppression for
     * network reasons, tears down while keeping the wake lock and foreground state, and starts
     * again with fresh monitors.
     */
    private fun performRestart(reason: String) {
        if (!running) return
        if (restarting) return
        if (startInProgress) {
            // A start is still in progress; re-check later instead of leaving the service in a dead state.
            Log.i("SETI-TUN", "Restart deferred (start in progress): $reason")
            scheduleRestart(reason, 1000L)
            return
        }

        restarting = true
        val now = System.currentTimeMillis()
        if (restartWindowStartMs == 0L || now - restartWindowStartMs > restartWindowMs) {
            restartWindowStartMs = now
            restartWindowCount = 0
        }
        // This count, not the scheduling, is what scheduleRestart compares against the limit of 4.
        restartWindowCount += 1
        lastRestartAtMs = now
        if (reason == "network-lost" || reason == "network-changed") {
            // After a network restart, further network events are ignored for 15 s so the new
            // connection can settle.
            networkRecoverySuppressedUntilMs = now + networkRecoverySuppressionMs
        }

        Log.i("SETI-TUN", "Restarting: $reason")
        // Keep foreground session and WakeLock alive across internal reconnects.
        stopAll(releaseWakeLock = false)
        // Returns false only if another start began in between; the restart then ends without a
        // new start.
        if (!ensureStarted()) {
            Log.i("SETI-TUN", "Restart aborted; start already in progress: $reason")
            restarting = false
            return
        }
        // stopAll stopped the monitors, so they are started again here. The license monitor waits
        // for the next verified connect.
        armSelfHealLease(
            force = true,
            delayMs = selfHealLeaseTriggerMs,
            reason = "internal-restart"
        )
        startTrafficMonitor()
        startWatchdog()
    }

    /**
     * Follows the system default network. Availability and capability changes go through
     * maybeUpdateNetwork, and loss of the tracked network schedules a debounced restart.
     */
    private fun setupNetworkCallback() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager = cm
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                maybeUpdateNetwork(network, null)
            }

            override fun onLost(network: Network) {
                // Loss of any other network is ignored, since only the tracked one carries the
                // tunnel.
                if (network == lastNetwork) {
                    lastNetwork = null
                    lastNetworkKey = null
                    lastNetworkCapabilitiesSignature = null
                    lastNetworkValidated = false
                    if (simpleSurvivalProfile) {
                        Log.i("SETI-TUN", "Skip network-lost restart: energy-saving mode")
                        return
                    }
                    // Releases the pinned underlying network so the VPN follows the system default
                    // again.
                    setUnderlyingNetworks(null)
                    if (canRestartForNetworkEvent()) {
                        // The 1.5 s base delay leaves room for a validated network to arrive and
                        // cancel this "network-lost" restart.
                        scheduleRestart("network-lost", networkDebounceMs)
                    } else {
                        Log.i("SETI-TUN", "Skip network-lost restart (not established, grace period, or suppression)")
                    }
                }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                maybeUpdateNetwork(network, networkCapabilities)
            }
        }
        networkCallback?.let { cm.registerDefaultNetworkCallback(it) }
    }

    /**
     * Unregister errors are ignored; tracking fields are always cleared, so a later setup starts
     * with no remembered network.
     */
    private fun teardownNetworkCallback() {
        try {
            networkCallback?.let { cb ->
                connectivityManager?.unregisterNetworkCallback(cb)
            }
        } catch (_: Exception) {
        } finally {
            networkCallback = null
            connectivityManager = null
            lastNetwork = null
            lastNetworkKey = null
            lastNetworkCapabilitiesSignature = null
            lastNetworkValidated = false
        }
    }

    /**
     * Classifies each network event. An unvalidated update on a previously validated tracked
     * network triggers a probe. A new signature on the same handle triggers a probe. The first
     * validated network is just recorded. A changed handle schedules a "network-changed" restart
     * unless a "network-lost" restart was pending, which means the network came back.
     */
    private fun maybeUpdateNetwork(network: Network, caps: NetworkCapabilities?) {
        if (!running) return
        // onAvailable passes null, so capabilities are fetched here. If that lookup also gives
        // null, the network counts as not usable.
        val capabilities = caps ?: connectivityManager?.getNetworkCapabilities(network)
        val isUsable = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        val capabilitiesSignature = buildNetworkSignature(capabilities)

        if (simpleSurvivalProfile) {
            // Energy-saving: ignore all network callbacks (especially onCapabilitiesChanged flood).
            // Only track the initial network and real network id changes when it is validated.
            if (!isUsable) return
            // The handle's string form is the identity used to tell a network switch from a
            // capability change.
            val key = network.toString()
            if (lastNetworkKey == null) {
                lastNetwork = network
                lastNetworkKey = key
                lastNetworkCapabilitiesSignature = capabilitiesSignature
                lastNetworkValidated = true
                return
            }
            if (key != lastNetworkKey) {
                lastNetwork = network
                lastNetworkKey = key
                lastNetworkCapabilitiesSignature = capabilitiesSignature
                lastNetworkValidated = true
                Log.i("SETI-TUN", "Skip network-changed restart: energy-saving mode ($key)")
            }
            return
        }

        val previousCapabilitiesSignature = lastNetworkCapabilitiesSignature
        val previousValidated = lastNetworkValidated
        if (conservativeProfile) {
            // Pins the reported network as the underlying network before validation is checked.
            setUnderlyingNetworks(arrayOf(network))
        }

        // Read before any cancellation below, so it records whether this event follows a network
        // loss.
        val restoredWithinGrace = pendingRestartReason == "network-lost"

        // Treat only currently validated networks as the active source of truth.
        if (!isUsable) {
            // Validation dropped on the same handle: the tunnel is probed rather than restarted,
            // because the handle may recover.
            if (network == lastNetwork && previousValidated && canRestartForNetworkEvent()) {
                Log.w(
                    "SETI-TUN",
                    "Validated network lost without handle change: $capabilitiesSignature"
                )
                scheduleNetworkTransitionProbe("validation-lost:$capabilitiesSignature")
            }
            lastNetwork = network
            lastNetworkKey = network.toString()
            lastNetworkCapabilitiesSignature = capabilitiesSignature
            lastNetworkValidated = false
            return
        }

        // Network became healthy again: cancel pending restart
        if (restoredWithinGrace) {
            cancelPendingNetworkRestartIfStable()
        }

        val key = network.toString()
        // Same handle: a changed signature, for example a change in metering, gets a probe, and
        // any queued network restart is cancelled because the network is validated.
        if (key == lastNetworkKey) {
            if (capabilitiesSignature != previousCapabilitiesSignature && canRestartForNetworkEvent()) {
                Log.i(
                    "SETI-TUN",
                    "Same network capabilities changed: ${previousCapabilitiesSignature ?: "none"} -> $capabilitiesSignature"
                )
                scheduleNetworkTransitionProbe("capabilities-changed:$capabilitiesSignature")
            }
            lastNetwork = network
            lastNetworkCapabilitiesSignature = capabilitiesSignature
            lastNetworkValidated = true
            cancelPendingNetworkRestartIfStable()
            return
        }
        // First validated network after start or after a loss; nothing to compare against, so no
        // restart.
        if (lastNetworkKey == null) {
            lastNetwork = network
            lastNetworkKey = key
            lastNetworkCapabilitiesSignature = capabilitiesSignature
            lastNetworkValidated = true
            if (restoredWithinGrace) {
                Log.i("SETI-TUN", "Validated network restored before restart timer; keep tunnel alive")
            }
            Log.i("SETI-TUN", "Initial validated network observed: $key")
            return
        }
        // Example: moving from Wi-Fi to mobile data changes the key and schedules
        // "network-changed" in 1.5 s, unless a "network-lost" restart was already pending, in
        // which case the new network counts as a restore.
        if (key != lastNetworkKey) {
            val previousKey = lastNetworkKey
            lastNetwork = network
            lastNetworkKey = key
            lastNetworkCapabilitiesSignature = capabilitiesSignature
            lastNetworkValidated = true
            if (restoredWithinGrace) {
                Log.i("SETI-TUN", "Network restored ($previousKey -> $key); skip restart")
                return
            }
            if (!canRestartForNetworkEvent()) {
                Log.i(
                    "SETI-TUN",
                    "Skip network-changed restart ($previousKey -> $key): not established, grace period, or suppression"
                )
                return
            }
            scheduleRestart("network-changed", networkDebounceMs)
        }
    }

    /**
     * Network events may restart only a running, established session that is not starting or
     * restarting and whose 15 s post-restart suppression has ended. Example: connected at t=0, an
     * event at t=3 s is ignored (grace 5 s) and one at t=6 s is accepted.
     */
    private fun canRestartForNetworkEvent(): Boolean {
        if (!running) return false
        if (!isEstablished) return false
        if (startInProgress || restarting) return false
        if (System.currentTimeMillis() < networkRecoverySuppressedUntilMs) return false
        val connectedAt = establishedAtMs
        // Ignore network events during the post-connect grace period.
        if (connectedAt <= 0L) return true
        return System.currentTimeMillis() - connectedAt >= networkEventGraceAfterConnectMs
    }

    /**
     * Checks the manager's current active network, which can differ from the tracked lastNetwork;
     * no manager, network or capabilities gives false.
     */
    private fun isNetworkValidated(): Boolean {
        val cm = connectivityManager ?: return false
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Short text form of the capabilities, compared between events. Example: validated Wi-Fi
     * without metering gives "validated=true;transports=wifi;notMetered=true". Transports are
     * sorted, so Wi-Fi with VPN becomes "vpn,wifi"; no known transport gives "unknown"; null
     * capabilities give "caps:none".
     */
    private fun buildNetworkSignature(capabilities: NetworkCapabilities?): String {
        if (capabilities == null) {
            return "caps:none"
        }
        val transports = buildList {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("cell")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("eth")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("vpn")
        }.sorted().joinToString(",").ifEmpty { "unknown" }
        val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val notMetered = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        return "validated=$validated;transports=$transports;notMetered=$notMetered"
    }

    /**
     * Tears the session down in order: pending restarts and flags, token, jobs and monitors,
     * Tun2Socks, the tun descriptor, the core process, then optionally the wake lock and lease.
     * Tun2Socks and the process each get a bounded 1.5 s wait, so the calling thread can block for
     * about 3 s.
     */
    private fun stopAll(releaseWakeLock: Boolean = true) {
        restartHandler.removeCallbacks(restartRunnable)
        restartHandler.removeCallbacks(restartLimitRecoveryRunnable)
        pendingRestartReason = null
        restartLimitRecoveryPending = false
        restartLimitRecoveryReason = null
        restarting = false
        startInProgress = false
        // Raising the token makes any in-flight start thread or post-connect coroutine treat its
        // results as stale.
        startToken += 1
        isEstablished = false
        establishedAtMs = 0L
        postConnectJob?.cancel()
        postConnectJob = null
        // Cancel resume-probe to avoid extra restarts/log spam after stopAll().
        resumeProbeJob?.cancel()
        resumeProbeJob = null
        networkTransitionProbeJob?.cancel()
        networkTransitionProbeJob = null
        trafficHealthProbeJob?.cancel()
        trafficHealthProbeJob = null
        lastResumeProbeAtMs = 0L
        lastNetworkTransitionProbeAtMs = 0L
        lastTrafficHealthProbeAtMs = 0L
        stopTrafficMonitor()
        stopWatchdog()
        stopLicenseMonitor()
        // Stop tun2socks on a helper thread with a bounded wait.
        val localTun2Socks = tun2Socks
        tun2Socks = null
        if (localTun2Socks != null) {
            val t2sThread = Thread {
                try {
                    localTun2Socks.stop()
                } catch (t: Throwable) {
                    Log.w("SETI-TUN", "tun2socks stop failed", t)
                }
            }
            t2sThread.start()
            try {
                // After 1.5 s the helper thread is left running and teardown goes on without it.
                t2sThread.join(nativeStopTimeoutMs)
                if (t2sThread.isAlive) {
                    Log.w("SETI-TUN", "tun2socks stop timeout after ${nativeStopTimeoutMs}ms")
                }
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                Log.w("SETI-TUN", "tun2socks stop join interrupted", e)
            }
        }

        try {
            // The descriptor is closed only after Tun2Socks had its chance to stop.
            vpnInterface?.close()
        } catch (e: Exception) {
            Log.w("SETI-TUN", "vpnInterface close failed", e)
        }
        vpnInterface = null

        val localProcess = xrayProcess
        // Cleared before the destroy, so the exit monitor takes this exit for a replaced process.
        xrayProcess = null
        if (localProcess != null) {
            try {
                localProcess.destroy()
            } catch (e: Exception) {
                Log.w("SETI-XRAY", "xray destroy failed", e)
            }

            // Avoid hanging stopAll() forever if the child process stalls teardown.
            try {
                // A process still alive 1.5 s after destroy is killed forcibly, and the error is
                // logged if waiting fails.
                val exited = localProcess.waitFor(xrayExitTimeoutMs, TimeUnit.MILLISECONDS)
                if (!exited) {
                    Log.w("SETI-XRAY", "xray destroy timeout after ${xrayExitTimeoutMs}ms; forcing kill")
                    localProcess.destroyForcibly()
                }
            } catch (e: Exception) {
                Log.w("SETI-XRAY", "xray waitFor failed", e)
            }
        }
        // Internal restarts and start failures pass false, so the CPU stays awake between teardown
        // and the next start.
        if (releaseWakeLock) {
            try {
                if (wakeLock?.isHeld == true) {
                    wakeLock?.release()
                }
            } catch (e: Exception) {
                Log.w("SETI-TUN", "WakeLock release failed", e)
            }
            wakeLock = null
        }
        // The lease is cancelled only once the run is no longer wanted; internal restarts keep it
        // armed.
        if (!isRunRequested()) {
            cancelSelfHealLease()
        }
    }

    /**
     * Persisted in preferences so it outlives the process. onDestroy, auto-heal starts, lease
     * arming and restart-limit recovery all read it.
     */
    private fun setRunRequested(value: Boolean) {
        prefs.edit().putBoolean("vpn_run_requested", value).apply()
    }

    /**
     * Missing preference reads as false, so nothing revives a VPN the user never started.
     */
    private fun isRunRequested(): Boolean =
        prefs.getBoolean("vpn_run_requested", false)

    /**
     * Arms a one-shot start 1.5 s ahead in wall-clock time. If exact alarms are refused with a
     * SecurityException, the inexact idle-allowed alarm is used. The intent has no auto-heal
     * extra, so onStartCommand does not check the run flag for it.
     */
    private fun scheduleSelfRestart(reason: String) {
        try {
            val restartIntent = Intent(this, SetiVpnService::class.java).apply {
                action = ACTION_START
            }
            // Request code 1002 keeps this alarm separate from the self-heal lease, which uses
            // 1003.
            val pendingIntent = buildServicePendingIntent(
                context = this,
                requestCode = 1002,
                intent = restartIntent,
                flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            ) ?: return
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val triggerAt = System.currentTimeMillis() + 1500L
            try {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pendingIntent
                )
            } catch (se: SecurityException) {
                Log.w("SETI-TUN", "Exact alarm denied; fallback to setAndAllowWhileIdle", se)
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pendingIntent
                )
            }
            Log.i("SETI-TUN", "Scheduled self-restart ($reason)")
        } catch (t: Throwable) {
            Log.w("SETI-TUN", "Failed to schedule self-restart ($reason)", t)
        }
    }

    /**
     * Runs when the attempt limit blocks a restart, at most once per 30 s. Example: the limit is
     * hit at t=0, local recovery is posted for t=4 s and the lease is forced to t=30 s; a second
     * hit at t=10 s returns at once.
     */
    private fun scheduleRestartLimitFallback(reason: String) {
        val now = System.currentTimeMillis()
        if (now - lastRestartLimitFallbackAtMs < restartLimitFallbackDelayMs) return
        if (!isRunRequested()) return
        if (!running) return
        lastRestartLimitFallbackAtMs = now
        // While a recovery is already posted, only the reason is replaced; the runnable is not
        // posted twice.
        if (!restartLimitRecoveryPending) {
            restartLimitRecoveryPending = true
            restartLimitRecoveryReason = reason
            restartHandler.postDelayed(
                restartLimitRecoveryRunnable,
                restartLimitLocalRecoveryDelayMs
            )
            Log.w(
                "SETI-TUN",
                "Restart-limit fallback: local recovery in ${restartLimitLocalRecoveryDelayMs}ms + lease safety-net"
            )
        } else {
            restartLimitRecoveryReason = reason
        }
        // Forcing the lease to 30 s moves any heartbeat lease closer, as a fallback in case local
        // recovery does not bring the session back.
        armSelfHealLease(
            force = true,
            delayMs = restartLimitFallbackDelayMs,
            reason = "restart-limit:$reason"
        )
    }

    /**
     * Schedules the auto-heal start alarm, only while running, run-requested and outside
     * energy-saving mode. Unforced calls within 60 s of the last successful arm are ignored;
     * forced calls always reschedule. The same request code and intent give the same
     * PendingIntent, so each arm replaces the previous alarm.
     */
    private fun armSelfHealLease(force: Boolean = false, delayMs: Long = selfHealLeaseTriggerMs, reason: String) {
        if (simpleSurvivalProfile) return
        if (!running) return
        if (!isRunRequested()) return
        val now = System.currentTimeMillis()
        if (!force && now - lastSelfHealLeaseArmAtMs < selfHealLeaseRearmMs) return
        val triggerAt = now + delayMs
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = buildSelfHealPendingIntent(
            createIfMissing = true,
            flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        try {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAt,
                pendingIntent
            )
            // Updated only after the alarm was set, so a failed arm does not suppress the next
            // heartbeat.
            lastSelfHealLeaseArmAtMs = now
            Log.i(
                "SETI-RESILIENCE",
                "Self-heal lease armed (+${delayMs}ms): $reason"
            )
        } catch (t: Throwable) {
            Log.w("SETI-RESILIENCE", "Failed to arm self-heal lease: $reason", t)
        }
    }

    /**
     * With FLAG_NO_CREATE a missing PendingIntent comes back null, meaning no lease is armed and
     * there is nothing to cancel. Otherwise both the alarm and the PendingIntent are cancelled and
     * the rearm throttle is reset.
     */
    private fun cancelSelfHealLease() {
        try {
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingIntent = buildSelfHealPendingIntent(
                createIfMissing = false,
                flags = PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            ) ?: return
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
            lastSelfHealLeaseArmAtMs = 0L
            Log.i("SETI-RESILIENCE", "Self-heal lease cancelled")
        } catch (t: Throwable) {
            Log.w("SETI-RESILIENCE", "Failed to cancel self-heal lease", t)
        }
    }

    private fun buildSelfHealPendingIntent(createIfMissing: Boolean, flags: Int): PendingIntent? {
        val leaseIntent = Intent(this, SetiVpnService::class.java).apply {
            action = ACTION_START
            putExtra(EXTRA_AUTO_HEAL, true)
        }
        // A lookup without creating always uses FLAG_NO_CREATE, whatever flags the caller passed.
        val safeFlags = if (createIfMissing) flags else (PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        return buildServicePendingIntent(
            context = this,
            requestCode = SELF_HEAL_REQUEST_CODE,
            intent = leaseIntent,
            flags = safeFlags
        )
    }

    /**
     * A PendingIntent that starts the service as a foreground service; the start it causes must
     * reach startForeground, which onStartCommand calls.
     */
    private fun buildServicePendingIntent(
        context: Context,
        requestCode: Int,
        intent: Intent,
        flags: Int
    ): PendingIntent? {
        // Start the service as a foreground service from alarm-triggered flows.
        return PendingIntent.getForegroundService(context, requestCode, intent, flags)
    }

    /**
     * Consumes the posted recovery. It stops for good once 45 s of recovery have passed, retries
     * in 1.5 s while a start or restart is busy, and otherwise resets the attempt window so
     * scheduleRestart accepts one more request. That request's reason matches no special case, so
     * the 6 s default cooldown applies.
     */
    private fun performRestartLimitRecovery() {
        val reason = restartLimitRecoveryReason ?: "unknown"
        restartLimitRecoveryPending = false
        restartLimitRecoveryReason = null

        if (!running) return
        if (!isRunRequested()) return
        val now = System.currentTimeMillis()
        if (recoveryWindowStartMs > 0L && now - recoveryWindowStartMs >= recoveryTimeoutMs) {
            Log.w(
                "SETI-TUN",
                "Local recovery skipped by timeout (${now - recoveryWindowStartMs}ms): $reason"
            )
            failRecoveryAndStop(reason)
            return
        }

        if (startInProgress || restarting) {
            restartLimitRecoveryPending = true
            restartLimitRecoveryReason = reason
            restartHandler.postDelayed(restartLimitRecoveryRunnable, 1_500L)
            return
        }

        // Do not depend only on self-heal lease delivery.
        // Try immediate local recovery once per fallback window.
        restartWindowStartMs = 0L
        restartWindowCount = 0
        Log.i("SETI-TUN", "Restart-limit local recovery started: $reason")
        scheduleRestart("restart-limit-local-recovery:$reason", 0L)
    }

    /**
     * Final state after recovery gives up: ERROR with "recovery_timeout", run flag cleared, lease
     * cancelled and service stopped. Does nothing if the service is already stopped.
     */
    private fun failRecoveryAndStop(reason: String) {
        if (!running) return
        Log.w("SETI-TUN", "Recovery failed, stopping VPN and exposing explicit error: $reason")
        ConnectionError.setReason("recovery_timeout")
        VpnStatus.updateState(ConnectionState.ERROR)
        setRunRequested(false)
        cancelSelfHealLease()
        resetRecoveryWindow()
        running = false
        isRunning = false
        isEstablished = false
        stopAll()
        stopSelf()
    }

    /**
     * Closes the recovery clock and lifts network suppression together; called on start, on a
     * verified connect, on cancelling a queued network restart while established, and on stop or
     * failure.
     */
    private fun resetRecoveryWindow() {
        recoveryWindowStartMs = 0L
        networkRecoverySuppressedUntilMs = 0L
    }

    /**
     * isRunning and isEstablished are readable from other classes but written only by this
     * service.
     */
    companion object {
        const val ACTION_START = "com.jallalix.vpn.action.START"
        const val ACTION_STOP = "com.jallalix.vpn.action.STOP"
        private const val EXTRA_AUTO_HEAL = "extra_auto_heal"
        private const val SELF_HEAL_REQUEST_CODE = 1003
        private const val NOTIFICATION_ID = 1001
        @Volatile
        var isRunning: Boolean = false
            private set
        @Volatile
        var isEstablished: Boolean = false
            private set
    }

    /**
     * The name appears in logs and in the attempt label, and the URL is fetched through the SOCKS
     * proxy.
     */
    internal data class StartupProbeTarget(
        val name: String,
        val url: String
    )
    /**
     * The lease fires 90 s after arming, later than the 60 s rearm throttle, so a live watchdog
     * ticking every 10 s re-arms it before it can fire.
     */
    private val selfHealLeaseRearmMs = 60_000L
    private val selfHealLeaseTriggerMs = 90_000L
    /**
     * Minimum gap between restart-limit fallbacks and also the forced lease delay they set.
     */
    private val restartLimitFallbackDelayMs = 30_000L
    private val restartLimitLocalRecoveryDelayMs = 4_000L
    /**
     * A recovery that has not reached a verified connect within 45 s of its first request ends in
     * failRecoveryAndStop.
     */
    private val recoveryTimeoutMs = 45_000L
    private val networkRecoverySuppressionMs = 15_000L
    /**
     * Wall time of the last successful lease arm; cancelSelfHealLease resets it to zero.
     */
    @Volatile
    private var lastSelfHealLeaseArmAtMs = 0L
    @Volatile
    private var lastRestartLimitFallbackAtMs = 0L
    /**
     * Bounded waits in stopAll for Tun2Socks to stop and for the core process to exit.
     */
    private val nativeStopTimeoutMs = 1_500L
    private val xrayExitTimeoutMs = 1_500L
}
