/*
 * Routes player events from native code to JavaScript, keeping all of its mutable state on the
 * main thread by posting every entry point to one main-looper Handler. submit appends to a queue
 * and requests a drain. drain takes events in order and either emits each one directly while the
 * React context is resumed or starts a headless JS task for it. With no usable context, events go
 * to a capped, time-limited backlog, plus one separate slot for the latest browse refresh, and the
 * broker listens for a React instance and asks the boot coordinator for a runtime. Each headless
 * task holds a partial wake lock until its deadline; the deadline and a single-use completion
 * token are kept per HeadlessJsTaskContext, and JS returns the token through completeHeadlessTask.
 */
package com.norrivo.trackplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.annotation.UiThread
import androidx.annotation.VisibleForTesting

import com.norrivo.trackplayer.extensions.writableMapOf
import com.norrivo.trackplayer.models.EmitEvent
import com.norrivo.trackplayer.models.EmitEventType
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.LifecycleState
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.lang.ref.WeakReference
import java.util.UUID
import java.util.WeakHashMap

/**
 * Delivers events to JS through direct emission, headless JS tasks, and a volatile backlog.
 */
internal object EventBroker {

  const val TASK_NAME = "TrackPlayerServiceBridge"
  /**
   * Backlog entries older than five minutes (300,000 ms) on the monotonic clock are dropped by
   * expireBacklog.
   */
  private const val BACKLOG_TTL_MS = 5L * 60L * 1000L
  /**
   * Maximum backlog length; adding a 65th entry evicts the oldest and counts one cap eviction.
   */
  private const val BACKLOG_CAP = 64
  const val TASK_TIMEOUT_MS = 5_000L
  const val BROWSE_REFRESH_TASK_TIMEOUT_MS = 30_000L
  /**
   * Every entry point posts here, so the queue, backlog, listener fields and wake lock are only
   * touched on the main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private var appContext: Context? = null
  /**
   * Weak so this object does not keep a torn-down React context alive; consulted only when
   * ReactRuntimeCompat reports no current context.
   */
  private var attachedContext: WeakReference<ReactApplicationContext>? = null
  /**
   * One shared Runnable instance lets drain cancel other posted copies of itself with
   * removeCallbacks, collapsing repeated requestDrain calls into one pass.
   */
  private val drain: Runnable = Runnable { drain() }
  private val queue = ArrayDeque<PendingEvent>()
  private val backlog = ArrayDeque<PendingEvent>()

  /**
   * Kept apart from the backlog: at most one browse refresh waits for a context, and a newer one
   * replaces it.
   */
  private var pendingBrowseRefresh: PendingEvent? = null
  private var instanceListenerHost: ReactHost? = null
  private var instanceListener: ReactInstanceEventListener? = null
  private var wakeLock: PowerManager.WakeLock? = null
  /**
   * Increasing number used to correlate logs and payloads; recordColdRemoteFallback also consumes
   * numbers.
   */
  private var nextSequence = 1L
  private var capEvictionCount = 0L
  private var ttlEvictionCount = 0L
  /**
   * elapsedRealtime keeps counting through deep sleep and never goes back, so enqueue times and
   * deadlines compare correctly; tests can replace it.
   */
  @VisibleForTesting internal var monotonicClock: () -> Long = SystemClock::elapsedRealtime

  /**
   * @param rejected Called on the main thread when this event is dropped because its recipient is
   * no longer the usable React context, or when a remote command is dropped for lack of a context.
   */
  fun submit(
    applicationContext: Context,
    event: EmitEvent,
    recipient: ReactApplicationContext? = null,
    rejected: (() -> Unit)? = null,
  ) {
    // The timestamp and sequence number are taken when this posted block runs on main, not when
    // submit was called.
    mainHandler.post {
      appContext = applicationContext.applicationContext
      // Only one browse refresh stays in the queue: older queued ones are dropped before the new
      // one is appended.
      if (event.type == EmitEventType.BROWSE_REFRESH_REQUESTED) {
        queue.removeAll {
          val shouldDrop = it.event.type == EmitEventType.BROWSE_REFRESH_REQUESTED
          if (shouldDrop) logDrop(it, "drop-coalesced")
          shouldDrop
        }
      }
      val pending = PendingEvent(
        event = event,
        enqueuedAtMs = nowMs(),
        sequence = nextSequence++,
        recipient = recipient?.let(::WeakReference),
        rejected = rejected,
      )
      queue.addLast(pending)
      logRoute(pending, action = "accepted")
      requestDrain()
    }
  }

  private fun drain() {
    // Clears drains that are still posted, so this one pass handles everything queued so far.
    mainHandler.removeCallbacks(drain)
    while (true) {
      val reactContext = currentReactContext()
      // The backlog is merged only when a context exists; without one, each popped event goes back
      // to toBacklog through deliver.
      if (reactContext != null) {
        expireBacklog()
        // Backlogged events go ahead of newer queued ones and keep their own order.
        queue.addAll(0, backlog)
        backlog.clear()
        // A kept browse refresh goes to the very front, ahead of even the merged backlog.
        pendingBrowseRefresh?.let { pending ->
          // A newer refresh request already in the queue supersedes the backlogged one
          if (queue.any { it.event.type == EmitEventType.BROWSE_REFRESH_REQUESTED }) {
            logDrop(pending, "drop-coalesced")
          } else {
            queue.addFirst(pending)
          }
        }
        // Cleared in both branches so the same refresh is never merged twice.
        pendingBrowseRefresh = null
      }
      // The loop ends when the queue is empty; the context is looked up again on every iteration.
      val pending = queue.removeFirstOrNull() ?: return
      deliver(pending, reactContext)
    }
  }

  private fun deliver(pending: PendingEvent, reactContext: ReactApplicationContext?) {
    // An event aimed at a specific context is discarded, not backlogged, if that context is gone,
    // differs from the current one or has no active instance; the caller hears of it only through
    // rejected.
    if (pending.recipient != null && (pending.recipient.get() !== reactContext ||
        reactContext == null || !reactContext.hasActiveReactInstance())) {
      pending.rejected?.invoke()
      return
    }
    // Events without a recipient wait in the backlog until a context appears.
    if (reactContext == null) {
      toBacklog(pending)
      return
    }
    // Browse refreshes and remote commands always run as headless tasks; other events are
    // emitted directly while the context is resumed.
    if (
      reactContext.lifecycleState == LifecycleState.RESUMED &&
      pending.event.type != EmitEventType.BROWSE_REFRESH_REQUESTED &&
      pending.event.type != EmitEventType.REMOTE_COMMAND
    ) {
      logRoute(pending, action = "direct")
      emitDirect(reactContext, pending)
    } else {
      logRoute(pending, action = "headless")
      startHeadlessTask(reactContext, pending)
    }
  }

  private fun emitDirect(reactContext: ReactContext, pending: PendingEvent) {
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(pending.event.type.value, eventPayload(pending))
  }

  private fun startHeadlessTask(reactContext: ReactContext, pending: PendingEvent) {
    // Random per-task token; JS receives it in the task data and must pass it back to
    // completeHeadlessTask.
    val rntpTaskToken = UUID.randomUUID().toString()
    val data = writableMapOf(
        "event" to pending.event.type.value,
        "payload" to eventPayload(pending),
        "rntpTaskToken" to rntpTaskToken)

    val timeoutMs = taskTimeoutMs(pending.event)
    // Lease duration is from task start, not enqueue (see acquireWakeLock).
    val deadlineMs = nowMs() + timeoutMs + 1_000L
    // The lock is taken before the task is started, so the device stays awake while it launches.
    acquireWakeLock(deadlineMs)
    try {
      val headlessContext = HeadlessJsTaskContext.getInstance(reactContext)
      // One record per headless context, registered as its task listener only on first use, so
      // each finish is reported to it once.
      val record = headlessTaskRecords.getOrPut(headlessContext) {
        HeadlessTaskRecord().also(headlessContext::addTaskEventListener)
      }
      // Goes through the replaceable starter; the last config argument allows the task to run
      // while the app is in the foreground.
      val taskId = headlessTaskStarter(
          headlessContext,
          HeadlessJsTaskConfig(TASK_NAME, data, timeoutMs, true),
      )
      // The wake-lock code reads these deadlines when it sizes or releases the lock.
      record.activeTaskDeadlines[taskId] = deadlineMs
      // The token lets JS report completion of this specific task through completeHeadlessTask
      record.taskIdsByToken[rntpTaskToken] = taskId
      logRoute(pending, action = "task-start", eventType = "taskId=$taskId", timeoutMs = timeoutMs)
    } catch (e: IllegalStateException) {
      // React refused to start the task, so return the event to the volatile backlog and
      // release the wake lock unless other tasks still need it.
      toBacklog(pending)
      releaseWakeLockIfIdle()
    }
  }

  /**
   * Finishes the headless task registered under [token]. Unknown or already used tokens cannot
   * finish another task or release a wake lock.
   */
  fun completeHeadlessTask(reactContext: ReactContext, token: String) {
    mainHandler.post {
      // The token is searched for in the records of every live headless context.
      val entry = headlessTaskRecords.entries.firstOrNull { it.value.taskIdsByToken.containsKey(token) }
      // Removing the token makes it single-use: a second call with the same token finds nothing
      // and reports unknown.
      val taskId = entry?.value?.taskIdsByToken?.remove(token)
      val outcome = when {
        entry == null || taskId == null -> "unknown"
        // Only a task React still reports as running is finished; its deadline is cleared by
        // finishHeadlessTask when the record's onHeadlessJsTaskFinish is called.
        entry.key.isTaskRunning(taskId) -> {
          entry.key.finishTask(taskId)
          "finished"
        }
        else -> "not-running"
      }
      NativePlaybackDiagnostics.event(
          appContext = appContext ?: reactContext.applicationContext,
          attemptNumber = ReactRuntimeBootCoordinator.attemptNumberForDiagnostics(),
          eventSequence = 0L,
          action = "complete-token",
          eventType = "token=$token outcome=$outcome",
      )
    }
  }

  /**
   * Browse refreshes get 30 s; every other event type gets 5 s.
   */
  private fun taskTimeoutMs(event: EmitEvent): Long = when (event.type) {
    EmitEventType.BROWSE_REFRESH_REQUESTED -> BROWSE_REFRESH_TASK_TIMEOUT_MS
    else -> TASK_TIMEOUT_MS
  }

  private fun toBacklog(pending: PendingEvent) {
    // Every type whose value starts with this prefix counts as a remote command, not only
    // REMOTE_COMMAND.
    if (pending.event.type.value.startsWith("event.remote-")) {
      // A stale remote command is never replayed
      pending.rejected?.invoke()
      logDrop(pending, "drop-remote")
      Log.w(
          "TrackPlayer",
          "Dropping ${pending.event.type.value}: no React context; stale remote commands are never replayed.",
      )
      return
    }
    // Expiring first keeps stale entries from counting toward the cap.
    expireBacklog()
    if (pending.event.type == EmitEventType.BROWSE_REFRESH_REQUESTED) {
      pendingBrowseRefresh?.let { logDrop(it, "drop-coalesced") }
      pendingBrowseRefresh = pending
    } else {
      // Only the latest progress update is worth replaying, so earlier backlogged ones are
      // dropped.
      if (pending.event.type == EmitEventType.PLAYBACK_PROGRESS_UPDATED) {
        backlog.removeAll {
          val shouldDrop = it.event.type == EmitEventType.PLAYBACK_PROGRESS_UPDATED
          if (shouldDrop) logDrop(it, "drop-coalesced")
          shouldDrop
        }
      }
      backlog.addLast(pending)
      // Evicts from the front, where the oldest entries sit.
      while (backlog.size > BACKLOG_CAP) {
        logDrop(backlog.removeFirst(), "drop-cap")
        capEvictionCount++
      }
    }
    logRoute(pending, action = "backlog")
    // Starts watching for a React instance, then asks for a runtime to be booted with the last
    // known application context.
    listenForReactContext()
    appContext?.let(ReactRuntimeBootCoordinator::ensureRuntime)
  }

  private fun expireBacklog() {
    // With nowMs at 400,000 the cutoff is 100,000: an entry enqueued at 99,999 is dropped, and one
    // at 100,000 is kept.
    val cutoff = nowMs() - BACKLOG_TTL_MS
    while (true) {
      // Stops at the first fresh entry, so it relies on the front of the backlog being the oldest.
      val oldest = backlog.firstOrNull() ?: break
      if (oldest.enqueuedAtMs >= cutoff) break
      logDrop(backlog.removeFirst(), "drop-ttl")
      ttlEvictionCount++
    }
    pendingBrowseRefresh?.let { refresh ->
      // Check against the immutable enqueue timestamp, not queue position. The backlog and
      // volatile browse refresh are separate slots, so one may be much older than the other.
      if (refresh.enqueuedAtMs < cutoff) {
        logDrop(refresh, "drop-ttl")
        ttlEvictionCount++
        pendingBrowseRefresh = null
      }
    }
  }

  private fun listenForReactContext() {
    // Without an application context or React host there is nothing to listen to; a later
    // toBacklog call tries again.
    val context = appContext ?: return
    val host = ReactRuntimeCompat.reactHost(context) ?: return
    // Already listening on this host, so no second listener is added.
    if (instanceListenerHost === host) return

    instanceListenerHost = host
    val listener = object : ReactInstanceEventListener {
      @UiThread
      override fun onReactContextInitialized(context: ReactContext) {
        // The callback may arrive off the main thread; onMain moves it there.
        onMain {
          if (context is ReactApplicationContext) {
            onReactContextAvailable(context)
          } else {
            // A context that is not a ReactApplicationContext cannot be attached, so listening
            // stops and drain checks for a current context itself.
            stopListeningForReactContext(host, this)
            requestDrain()
          }
        }
      }
    }
    instanceListener = listener
    host.addReactInstanceEventListener(listener)

    // Checked after registering, so a context that became ready before the listener was added is
    // still picked up.
    val reactContext = currentReactContext()
    if (reactContext != null) {
      stopListeningForReactContext(host, listener)
      onReactContextAvailable(reactContext)
    }
  }

  fun onReactContextAvailable(context: ReactApplicationContext) {
    // The attach, the boot-coordinator notice and the drain run in this order in one posted block.
    mainHandler.post {
      attachContext(context)
      ReactRuntimeBootCoordinator.onReactContextAvailable(context)
      requestDrain()
    }
  }

  @VisibleForTesting
  internal fun onBootRuntimeReady(context: ReactApplicationContext) {
    mainHandler.post {
      attachContext(context)
      requestDrain()
    }
  }

  fun onReactContextDetached(context: ReactApplicationContext) {
    mainHandler.post {
      // Forgets the context only if it is the attached one, so a late detach of an older context
      // leaves a newer one in place.
      if (attachedContext?.get() === context) attachedContext = null
    }
  }

  private fun attachContext(context: ReactApplicationContext) {
    attachedContext = WeakReference(context)
    // Hand the current context to ControllerOwner before any drain runs
    currentReactContext()?.let(ControllerOwner::onReactContextAvailable)
    // Once a context is attached, there is no more need to wait for instance events.
    instanceListenerHost?.let { host ->
      instanceListener?.let { listener -> stopListeningForReactContext(host, listener) }
    }
  }

  private fun requestDrain() {
    mainHandler.post(drain)
  }

  private fun onMain(block: () -> Unit) {
    // Runs inline when already on main, which keeps ordering with the caller; otherwise posts.
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
  }

  private fun stopListeningForReactContext(
    host: ReactHost,
    listener: ReactInstanceEventListener,
  ) {
    host.removeReactInstanceEventListener(listener)
    // The fields are cleared only if they still name this pair, so removing a stale listener does
    // not forget the active one.
    if (instanceListenerHost === host && instanceListener === listener) {
      instanceListenerHost = null
      instanceListener = null
    }
  }

  /**
   * Holds a partial wake lock until the latest deadline of any active headless task or
   * [pendingDeadlineMs], measured from task start; releases it once that time has passed.
   */
  private fun acquireWakeLock(pendingDeadlineMs: Long? = null) {
    // The latest deadline across all headless contexts' active tasks, or null when none are
    // tracked.
    val lastDeadline =
        headlessTaskRecords.values
            .mapNotNull { it.activeTaskDeadlines.values.maxOrNull() }
            .maxOrNull()
    // Keep this process alive until the later of any running task's deadline or the current
    // task's own deadline.
    val lockUntil = maxOf(lastDeadline ?: 0L, pendingDeadlineMs ?: 0L)
    // For example, a running task until 41,000, a new one until 16,000 and nowMs 10,000 give
    // lockUntil 41,000 and 31,000 ms remaining.
    val remainingMs = lockUntil - nowMs()
    if (remainingMs <= 0L) {
      releaseWakeLock()
      return
    }
    // Without an application context no lock can be created, so none is taken.
    val context = appContext ?: return
    val lock = wakeLock ?: (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "trackplayer:EventBroker")
        .apply {
          // Not reference counted, so each acquire just resets the timeout and one release frees
          // the lock however often it was acquired.
          setReferenceCounted(false)
          wakeLock = this
        }
    wakeLockAcquirer(lock, remainingMs)
    logRoute(pending = null, action = "wakelock-acquire", timeoutMs = remainingMs)
  }

  private fun releaseWakeLockIfIdle() {
    // While any task still has a deadline, the lock is re-timed to the latest one, or released if
    // that time has passed; otherwise it is released.
    if (headlessTaskRecords.values.any { it.activeTaskDeadlines.isNotEmpty() }) {
      acquireWakeLock()
    } else {
      releaseWakeLock()
    }
  }

  private fun releaseWakeLock() {
    // Release is skipped when there is no lock or it is no longer held, for example after its
    // timeout ran out.
    wakeLock?.takeIf { it.isHeld }?.let {
      wakeLockReleaser(it)
      logRoute(pending = null, action = "wakelock-release")
    }
  }

  /**
   * Called when React reports that a headless task finished; clears its token and deadline.
   */
  private fun finishHeadlessTask(record: HeadlessTaskRecord, taskId: Int) = onMain {
    // Drop any completion token that JS never used for this task
    record.taskIdsByToken.entries.removeAll { it.value == taskId }
    // remove returns null for an unknown or already finished task id, so a duplicate finish report
    // neither logs nor touches the lock.
    if (record.activeTaskDeadlines.remove(taskId) != null) {
      logRoute(pending = null, action = "task-finish", eventType = "taskId=$taskId")
      releaseWakeLockIfIdle()
    }
  }

  @VisibleForTesting
  internal fun finishHeadlessTaskForTesting(
    headlessContext: HeadlessJsTaskContext,
    taskId: Int,
  ) {
    // Simulates React's finish callback through the same record listener path.
    headlessTaskRecords[headlessContext]?.onHeadlessJsTaskFinish(taskId)
  }

  private fun currentReactContext(): ReactApplicationContext? {
    val applicationContext = appContext ?: return null
    return currentReactContext(applicationContext)
  }

  @VisibleForTesting
  internal fun currentReactContext(applicationContext: Context): ReactApplicationContext? {
    // Throws IllegalStateException off the main thread; internal callers reach it only from
    // main-thread code.
    check(Looper.myLooper() == Looper.getMainLooper())
    // A context reported by the runtime wins over the attached one.
    ReactRuntimeCompat.currentReactContext(applicationContext)?.let { return it }
    // The attached context counts only while it has an active React instance.
    return attachedContext?.get()?.takeIf { it.hasActiveReactInstance() }
  }

  @VisibleForTesting
  internal fun hasUsableReactContext(applicationContext: Context): Boolean =
      currentReactContext(applicationContext.applicationContext) != null

  /** Records a native fallback delivery of [event] in the diagnostics. */
  @VisibleForTesting
  internal fun recordColdRemoteFallback(applicationContext: Context, event: EmitEvent) {
    onMain {
      appContext = applicationContext.applicationContext
      NativePlaybackDiagnostics.event(
          appContext = appContext,
          attemptNumber = ReactRuntimeBootCoordinator.attemptNumberForDiagnostics(),
          eventSequence = nextSequence++,
          action = "native-fallback",
          eventType = event.type.value,
      )
    }
  }

  /**
   * True if any event is still waiting for a context — after expiring a stale volatile backlog.
   */
  @VisibleForTesting
  internal fun hasFreshBacklog(): Boolean {
    check(Looper.myLooper() == Looper.getMainLooper())
    // Expiry runs first, so entries past the TTL do not count as waiting.
    expireBacklog()
    return backlog.isNotEmpty() || pendingBrowseRefresh != null
  }

  private fun logRoute(
    pending: PendingEvent?,
    action: String,
    eventType: String = pending?.event?.type?.value ?: "-",
    timeoutMs: Long? = null,
  ) = NativePlaybackDiagnostics.event(
      appContext = appContext,
      attemptNumber = ReactRuntimeBootCoordinator.attemptNumberForDiagnostics(),
      eventSequence = pending?.sequence ?: 0L,
      action = action,
      eventType = eventType,
      timeoutMs = timeoutMs,
  )

  private fun logDrop(pending: PendingEvent, action: String) =
      logRoute(pending, action)

  private fun eventPayload(pending: PendingEvent): WritableMap {
    // Without a run id the payload is just the event's pairs; with one, the run id and sequence
    // number are added for correlation.
    val runId = NativePlaybackDiagnostics.runId(appContext)
        ?: return writableMapOf(*pending.event.pairs())
    return writableMapOf(
        *pending.event.pairs(),
        "__rntpHarnessRunId" to runId,
        "__rntpHarnessSequence" to pending.sequence,
    )
  }

  private fun nowMs(): Long = monotonicClock()

  @VisibleForTesting
  internal fun evictionCountsForTesting(): Pair<Long, Long> = capEvictionCount to ttlEvictionCount

  @VisibleForTesting
  internal fun resetForTesting() {
    // Removes every posted runnable, including pending submits and drains, before the state is
    // cleared.
    mainHandler.removeCallbacksAndMessages(null)
    instanceListenerHost?.let { host ->
      instanceListener?.let { listener -> stopListeningForReactContext(host, listener) }
    }
    releaseWakeLock()
    queue.clear()
    backlog.clear()
    pendingBrowseRefresh = null
    nextSequence = 1L
    attachedContext = null
    appContext = null
    wakeLock = null
    capEvictionCount = 0L
    ttlEvictionCount = 0L
    headlessTaskRecords.clear()
    headlessTaskStarter = { headlessContext, config -> headlessContext.startTask(config) }
    wakeLockAcquirer = { lock, timeoutMs -> lock.acquire(timeoutMs) }
    wakeLockReleaser = { lock -> lock.release() }
    monotonicClock = SystemClock::elapsedRealtime
  }

  /**
   * Weak keys let a discarded headless context and its record be collected without explicit
   * cleanup.
   */
  private val headlessTaskRecords =
    WeakHashMap<HeadlessJsTaskContext, HeadlessTaskRecord>()
  /**
   * Replaceable seams for tests; resetForTesting restores these defaults.
   */
  @VisibleForTesting internal var headlessTaskStarter: (HeadlessJsTaskContext, HeadlessJsTaskConfig) -> Int =
    { headlessContext, config -> headlessContext.startTask(config) }
  @VisibleForTesting internal var wakeLockAcquirer: (PowerManager.WakeLock, Long) -> Unit =
    { lock, timeoutMs -> lock.acquire(timeoutMs) }
  @VisibleForTesting internal var wakeLockReleaser: (PowerManager.WakeLock) -> Unit =
    { lock -> lock.release() }

  /** Tracks task deadlines and completion tokens for one HeadlessJsTaskContext. */
  private class HeadlessTaskRecord : HeadlessJsTaskEventListener {
    /**
     * Maps each token to its task id; the entry is removed on completion or when the task
     * finishes.
     */
    val taskIdsByToken = mutableMapOf<String, Int>()
    /**
     * Maps each task id to its wake-lock deadline in monotonic ms; a non-empty map means the lock
     * is still needed.
     */
    val activeTaskDeadlines = mutableMapOf<Int, Long>()
    /**
     * Start needs no handling, because startHeadlessTask records the deadline itself.
     */
    override fun onHeadlessJsTaskStart(taskId: Int) {}
    @UiThread
    override fun onHeadlessJsTaskFinish(taskId: Int) {
      // Routed through finishHeadlessTask, which runs the cleanup on the main thread.
      finishHeadlessTask(this, taskId)
    }
  }

  /**
   * One queued event with its enqueue time, sequence number, optional weak target context and drop
   * callback.
   */
  private class PendingEvent(
    val event: EmitEvent,
    val enqueuedAtMs: Long,
    val sequence: Long,
    val recipient: WeakReference<ReactApplicationContext>?,
    val rejected: (() -> Unit)?,
  )
}
