/*
 * Starts the React runtime from native code, at most one attempt at a time, when native playback
 * events or a library-root request need JS. Each public entry point moves onto the main looper.
 * ensureRuntimeOnMain then checks for an existing context, the auto-start opt-in and whether any
 * demand exists, and drives a state machine: IDLE → STARTING → running, or COOLDOWN → second
 * attempt → EXHAUSTED. Each attempt holds a wake lock bounded by BOOT_TIMEOUT_MS, arms a stall
 * timer and starts the boot driver. Results are matched by attempt id, so late callbacks are only
 * reported. All mutable state is touched only on the main thread, which check calls enforce.
 */
package com.norrivo.trackplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.norrivo.trackplayer.models.PlayerConfig
import com.facebook.react.bridge.ReactApplicationContext
import java.lang.ref.WeakReference

object ReactRuntimeBootCoordinator {
    /**
     * One attempt's budget: it is both the wake-lock timeout and the delay of the stall timer.
     */
    internal const val BOOT_TIMEOUT_MS = 30_000L
    /**
     * Wait between a first failure and its retry, and the minimum time after EXHAUSTED before a
     * library-root request may start again.
     */
    internal const val COOLDOWN_MS = 30_000L

    /**
     * Runs every posted retry, timeout and cross-thread callback; resetForTesting clears its
     * queue.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Monotonic time, so cooldown arithmetic is unaffected by wall-clock changes.
     */
    @VisibleForTesting
    internal var monotonicClock: () -> Long = {
        SystemClock.elapsedRealtime()
    }

    @VisibleForTesting
    internal var bootDriver: RuntimeBootDriver =
        ApplicationRuntimeBootDriver()

    @VisibleForTesting
    internal var wakeLockOwner: RuntimeBootWakeLockOwner =
        AndroidRuntimeBootWakeLockOwner()

    /**
     * A non-null result means a runtime already exists, which short-circuits any boot.
     */
    @VisibleForTesting
    internal var contextProvider: (Context) -> ReactApplicationContext? =
        EventBroker::currentReactContext

    // Cold-start boot only happens when the app opted in to auto-starting JS.
    @VisibleForTesting
    internal var optInProvider: (Context) -> Boolean = { appContext ->
        PlayerConfig().load(appContext).autoStartJs
    }

    /**
     * Backlog demand is re-queried on each check rather than stored.
     */
    @VisibleForTesting
    internal var freshBacklogProvider: () -> Boolean =
        EventBroker::hasFreshBacklog

    @VisibleForTesting
    internal var runtimeReady: (ReactApplicationContext) -> Unit =
        EventBroker::onBootRuntimeReady

    private var state: RuntimeBootState = RuntimeBootState.IDLE
    /**
     * Each attempt takes a fresh, increasing id, so timeouts and callbacks from superseded
     * attempts can be recognised.
     */
    private var nextAttemptId = 1L
    /**
     * Stays set until becomeRunning clears it, and outranks backlog demand in effectiveDemand.
     */
    private var pendingLibraryRootDemand = false
    /**
     * Kept from the most recent attempt and reported with the "running" outcome.
     */
    private var lastAttemptNumber = 0
    private var warnedMissingReactHost = false
    /**
     * Set only on entering EXHAUSTED; while null, an EXHAUSTED state cannot be left through a
     * library-root request.
     */
    private var exhaustedAtMs: Long? = null
    /**
     * Weak, so the coordinator never keeps a context alive; used only to suppress repeat ready
     * notifications.
     */
    private var readyContext: WeakReference<ReactApplicationContext>? = null
    private var lastDemand: RuntimeBootDemand? = null

    /**
     * Runs inline when already on the main thread, otherwise posts.
     */
    fun ensureRuntime(applicationContext: Context) {
        val appContext = applicationContext.applicationContext
        onMain {
            ensureRuntimeOnMain(appContext, requestedDemand = RuntimeBootDemand.PLAYBACK_EVENT_BACKLOG)
        }
    }

    /**
     * Always posts, even from the main thread, so the request runs after the current main-thread
     * task.
     */
    fun requestLibraryRootRuntime(applicationContext: Context) {
        val appContext = applicationContext.applicationContext
        mainHandler.post {
            ensureRuntimeOnMain(
                appContext,
                requestedDemand = RuntimeBootDemand.LIBRARY_ROOT,
            )
        }
    }

    fun onReactContextAvailable(context: ReactApplicationContext) {
        onMain {
            becomeRunning(context)
        }
    }

    private fun ensureRuntimeOnMain(
        applicationContext: Context,
        requestedDemand: RuntimeBootDemand?,
    ) {
        check(Looper.myLooper() == Looper.getMainLooper())
        contextProvider(applicationContext)?.let { context ->
            becomeRunning(context)
            return
        }

        // No live context now, so the next context that appears, even the same object, is
        // announced again.
        readyContext = null
        if (!optInProvider(applicationContext)) {
            return
        }
        if (requestedDemand == RuntimeBootDemand.LIBRARY_ROOT) {
            pendingLibraryRootDemand = true
        }
        // With no pending library-root flag and no fresh backlog there is nothing to boot for, so
        // the state is left as it is.
        if (effectiveDemand() == null) return

        when (val current = state) {
            RuntimeBootState.IDLE -> {
                startAttempt(
                    applicationContext = applicationContext,
                    attemptNumber = 1,
                )
            }
            is RuntimeBootState.COOLDOWN -> {
                // Example: a first failure at 10,000 ms gives eligibleAtMs 40,000, so a call at
                // 39,999 does nothing and one at 40,000 starts attempt 2.
                if (monotonicClock() >= current.eligibleAtMs) {
                    startAttempt(
                        applicationContext = applicationContext,
                        attemptNumber = 2,
                    )
                }
            }
            RuntimeBootState.EXHAUSTED -> {
                // Only an explicit library-root request may retry after both attempts failed.
                if (requestedDemand == RuntimeBootDemand.LIBRARY_ROOT) {
                    val exhaustedAt = exhaustedAtMs
                    if (
                        exhaustedAt != null &&
                        monotonicClock() - exhaustedAt >= COOLDOWN_MS
                    ) {
                        exhaustedAtMs = null
                        startAttempt(
                            applicationContext = applicationContext,
                            attemptNumber = 1,
                        )
                    }
                }
            }
            is RuntimeBootState.STARTING -> Unit
        }
    }

    /**
     * Library root wins over backlog; null means no reason to boot.
     */
    private fun effectiveDemand(): RuntimeBootDemand? =
        if (pendingLibraryRootDemand) {
            RuntimeBootDemand.LIBRARY_ROOT
        } else {
            if (freshBacklogProvider()) {
                RuntimeBootDemand.PLAYBACK_EVENT_BACKLOG
            } else {
                null
            }
        }

    private fun startAttempt(
        applicationContext: Context,
        attemptNumber: Int,
    ) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Repeats the gates of ensureRuntimeOnMain before any state changes.
        contextProvider(applicationContext)?.let { context ->
            becomeRunning(context)
            return
        }
        if (!optInProvider(applicationContext)) return

        val demand = effectiveDemand() ?: return
        // An unsupported host leaves the state untouched, so later calls check again; the warning
        // is logged at most once until resetForTesting.
        if (!bootDriver.isSupported(applicationContext)) {
            if (!warnedMissingReactHost) {
                warnedMissingReactHost = true
                Log.w(
                    "TrackPlayer",
                    "RNTP cold-start boot requires the bridgeless ReactHost on the " +
                        "Application; skipping boot",
                )
            }
            return
        }

        val attemptId = nextAttemptId++
        state = RuntimeBootState.STARTING(attemptId)
        lastAttemptNumber = attemptNumber
        lastDemand = demand
        try {
            wakeLockOwner.acquire(
                applicationContext = applicationContext,
                timeoutMs = BOOT_TIMEOUT_MS,
            )
        } catch (error: RuntimeException) {
            onAttemptResult(
                applicationContext = applicationContext,
                attemptId = attemptId,
                attemptNumber = attemptNumber,
                demand = demand,
                result = RuntimeBootResult.Faulted(error),
            )
            return
        }
        NativePlaybackDiagnostics.boot(
            applicationContext,
            attemptNumber,
            outcome = "starting",
            demand = demand,
        )
        // The stall timer is never cancelled; onAttemptTimeout ignores it once the state has moved
        // past this attempt.
        mainHandler.postDelayed(
            {
                onAttemptTimeout(
                    applicationContext = applicationContext,
                    attemptId = attemptId,
                    attemptNumber = attemptNumber,
                    demand = demand,
                )
            },
            BOOT_TIMEOUT_MS,
        )
        try {
            // The driver may call back on any thread; onMain serialises the result with the other
            // state changes.
            bootDriver.start(applicationContext) { result ->
                onMain {
                    onAttemptResult(
                        applicationContext = applicationContext,
                        attemptId = attemptId,
                        attemptNumber = attemptNumber,
                        demand = demand,
                        result = result,
                    )
                }
            }
        } catch (error: Exception) {
            // A synchronous throw from start is handled the same way as a Faulted result.
            onAttemptResult(
                applicationContext = applicationContext,
                attemptId = attemptId,
                attemptNumber = attemptNumber,
                demand = demand,
                result = RuntimeBootResult.Faulted(error),
            )
        }
    }

    private fun onAttemptResult(
        applicationContext: Context,
        attemptId: Long,
        attemptNumber: Int,
        demand: RuntimeBootDemand,
        result: RuntimeBootResult,
    ) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // A Completed context is used only if its React instance is active; otherwise, and for
        // other results, the provider is asked.
        val context =
            when (result) {
                is RuntimeBootResult.Completed ->
                    result.context
                        ?.takeIf { it.hasActiveReactInstance() }
                        ?: contextProvider(applicationContext)
                else -> contextProvider(applicationContext)
            }

        if (context != null) {
            becomeRunning(context)
            val current = state
            // Only the current attempt returns the state to IDLE; becomeRunning has already
            // released the wake lock if the state was STARTING.
            if (current is RuntimeBootState.STARTING && current.attemptId == attemptId) {
                state = RuntimeBootState.IDLE
            }
            return
        }

        // A result for an attempt that is no longer current is only reported.
        val current = state
        if (!(current is RuntimeBootState.STARTING && current.attemptId == attemptId)) {
            NativePlaybackDiagnostics.boot(
                applicationContext,
                attemptNumber,
                outcome = "stale-callback",
                demand = demand,
            )
            return
        }

        // Released before failAttempt, so neither cooldown nor exhaustion holds the lock.
        wakeLockOwner.release()
        when (result) {
            is RuntimeBootResult.Completed ->
                failAttempt(
                    applicationContext,
                    attemptId,
                    attemptNumber,
                    demand,
                    "no-context",
                    null,
                )
            RuntimeBootResult.Cancelled ->
                failAttempt(
                    applicationContext,
                    attemptId,
                    attemptNumber,
                    demand,
                    "cancelled",
                    null,
                )
            is RuntimeBootResult.Faulted ->
                failAttempt(
                    applicationContext,
                    attemptId,
                    attemptNumber,
                    demand,
                    "faulted",
                    result.error,
                )
        }
    }

    private fun failAttempt(
        applicationContext: Context,
        attemptId: Long,
        attemptNumber: Int,
        demand: RuntimeBootDemand,
        outcome: String,
        error: Throwable?,
    ) {
        NativePlaybackDiagnostics.boot(
            applicationContext,
            attemptNumber,
            outcome = outcome,
            demand = demand,
            error = error,
        )
        // Only attempt 1 earns a retry; attempt 2, including a library-root restart after
        // exhaustion that failed on its first try, goes to cooldown only when it is numbered 1.
        if (attemptNumber == 1) {
            // First failure: wait out the cooldown, then retry once.
            val eligibleAtMs = monotonicClock() + COOLDOWN_MS
            state =
                RuntimeBootState.COOLDOWN(
                    failedAttemptId = attemptId,
                    eligibleAtMs = eligibleAtMs,
                )
            // The retry runs only if nothing has replaced this cooldown, so a runtime appearing in
            // the meantime cancels it. A null demand leaves the flag as it is, so the retry
            // proceeds only if demand still exists.
            mainHandler.postDelayed(
                {
                    val cooldown = state
                    if (
                        cooldown is RuntimeBootState.COOLDOWN &&
                        cooldown.failedAttemptId == attemptId
                    ) {
                        ensureRuntimeOnMain(
                            applicationContext = applicationContext,
                            requestedDemand = null,
                        )
                    }
                },
                COOLDOWN_MS,
            )
        } else {
            // A second failure ends automatic retries; only a later library-root request can
            // restart.
            state = RuntimeBootState.EXHAUSTED
            exhaustedAtMs = monotonicClock()
            NativePlaybackDiagnostics.boot(
                applicationContext,
                attemptNumber,
                outcome = "exhausted",
                demand = demand,
            )
        }
    }

    private fun onAttemptTimeout(
        applicationContext: Context,
        attemptId: Long,
        attemptNumber: Int,
        demand: RuntimeBootDemand,
    ) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // A runtime that appeared without a result still counts as success.
        contextProvider(applicationContext)?.let { context ->
            becomeRunning(context)
            return
        }
        val current = state
        // A stall only releases the lock and reports it. The state stays STARTING, so new requests
        // are ignored until a result for this attempt or a live context arrives.
        if (current is RuntimeBootState.STARTING && current.attemptId == attemptId) {
            wakeLockOwner.release()
            NativePlaybackDiagnostics.boot(
                applicationContext,
                attemptNumber,
                outcome = "stalled",
                demand = demand,
            )
        }
    }

    private fun becomeRunning(context: ReactApplicationContext) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // An inactive context changes nothing.
        if (!context.hasActiveReactInstance()) return

        // During an attempt the state stays STARTING for onAttemptResult to reset by id; from any
        // other state it becomes IDLE, which also clears COOLDOWN and EXHAUSTED.
        if (state is RuntimeBootState.STARTING) {
            wakeLockOwner.release()
        } else {
            state = RuntimeBootState.IDLE
        }
        pendingLibraryRootDemand = false
        exhaustedAtMs = null
        // Notify only once per React context.
        if (readyContext?.get() == context) return

        // Notifies listeners and records diagnostics once per distinct context.
        readyContext = WeakReference(context)
        runtimeReady(context)
        NativePlaybackDiagnostics.boot(
            context.applicationContext,
            lastAttemptNumber,
            outcome = "running",
            demand = lastDemand,
        )
    }

    /**
     * Runs the block inline on the main thread and posts it from elsewhere.
     */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    @VisibleForTesting
    internal fun attemptNumberForDiagnostics(): Int = lastAttemptNumber

    @VisibleForTesting
    internal fun resetForTesting() {
        // Releases the lock and drops queued callbacks before restoring the default hooks and
        // counters, so no pending timer acts on the fresh state.
        wakeLockOwner.release()
        state = RuntimeBootState.IDLE
        nextAttemptId = 1L
        pendingLibraryRootDemand = false
        lastAttemptNumber = 0
        warnedMissingReactHost = false
        exhaustedAtMs = null
        lastDemand = null
        mainHandler.removeCallbacksAndMessages(null)
        readyContext = null
        monotonicClock = { SystemClock.elapsedRealtime() }
        bootDriver = ApplicationRuntimeBootDriver()
        wakeLockOwner = AndroidRuntimeBootWakeLockOwner()
        contextProvider = EventBroker::currentReactContext
        optInProvider = { appContext -> PlayerConfig().load(appContext).autoStartJs }
        freshBacklogProvider = EventBroker::hasFreshBacklog
        runtimeReady = EventBroker::onBootRuntimeReady
    }
}
