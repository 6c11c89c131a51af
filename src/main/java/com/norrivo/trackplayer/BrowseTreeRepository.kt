/*
 * Caches the browse tree and its BrowseTreeInfo in memory, loading both from SharedPreferences the
 * first time they are asked for. Updates are written on one background thread and then published
 * to memory. persistenceLock serialises every load and write. snapshotLock guards only the
 * in-memory fields, so readers of a loaded tree never wait for disk. Where both are held,
 * persistenceLock is taken first. Data left in the legacy preferences file is read from there and
 * then moved to the current file.
 */
package com.norrivo.trackplayer

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.norrivo.trackplayer.models.BrowseTree
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object BrowseTreeRepository {
    const val PREFS_NAME = "rntp_browse_tree"
    private const val TREE_KEY = "browse_tree"
    private const val REVISION_KEY = "browse_tree_revision"
    private const val IS_EMPTY_KEY = "browse_tree_is_empty"

    /**
     * Delivers onCommitted on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val snapshotLock = Any()
    private val persistenceLock = Any()
    private val writer = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "rntp-browse-tree").apply { isDaemon = true }
    }

    /**
     * Runs warm-up loads and updates; tests may swap it and resetForTesting restores writer.
     */
    @VisibleForTesting
    internal var executor: Executor = writer
    private var current: BrowseTree? = null
    private var previous: BrowseTree? = null
    private var currentInfo: BrowseTreeInfo? = null

    @VisibleForTesting
    internal var commitHook: (SharedPreferences.Editor) -> Boolean = { it.commit() }
    /**
     * Stops a second warm-up from being queued while the first is still pending.
     */
    private var warmUpScheduled = false

    @VisibleForTesting
    internal var decodeCount = 0

    /**
     * Receives changedParentCounts for each committed update, read when the main-thread post runs.
     */
    internal var onCommitted: ((List<Pair<String, Int>>) -> Unit)? = null

    fun warmUp(context: Context) {
        val applicationContext = context.applicationContext

        // Checks and sets the flag under one lock, so concurrent callers schedule only one load.
        val shouldSchedule = synchronized(snapshotLock) {
            if (current == null && !warmUpScheduled) {
                warmUpScheduled = true
                true
            } else {
                false
            }
        }

        if (shouldSchedule) {
            executor.execute { snapshot(applicationContext) }
        }
    }

    fun snapshot(context: Context): BrowseTree {
        synchronized(snapshotLock) { current }
            ?.let { return it }

        synchronized(persistenceLock) {
            // Checked again because another thread may have finished the load while this one
            // waited for persistenceLock.
            synchronized(snapshotLock) { current }
                ?.let { return it }

            val prefs = storedPreferences(context)
            val storedJson = prefs.getString(TREE_KEY, null)
            // A missing key decodes to a default tree, so only corrupt JSON yields null.
            val decoded = decode(storedJson)
            val snapshot = decoded ?: BrowseTree()
            val info = BrowseTreeInfo(
                isEmpty = snapshot.categories.isEmpty(),
                revision = prefs.getLong(REVISION_KEY, 0),
            )

            synchronized(snapshotLock) {
                current = snapshot
                currentInfo = info
            }

            // A stored tree that could not be decoded is replaced by the default one.
            if (decoded == null) {
                persist(prefs, Json.encodeToString(snapshot), info)
            }
            // Runs after the cache is filled, so a failed migration still leaves the loaded tree
            // in memory.
            migrate(context, snapshot, info)

            return snapshot
        }
    }

    fun previousSnapshot(): BrowseTree? = synchronized(snapshotLock) { previous }

    fun update(context: Context, tree: BrowseTree) {
        val applicationContext = context.applicationContext
        executor.execute {
            val replacedState = try {
                synchronized(persistenceLock) {
                    // Monitors are reentrant, so snapshot and info can take persistenceLock again
                    // here.
                    val previousTree = snapshot(applicationContext)
                    val previousInfo = info(applicationContext)
                    val encoded = Json.encodeToString(tree)
                    // The revision grows by one per committed write, for example from 4 to 5.
                    val updatedInfo = BrowseTreeInfo(
                        isEmpty = tree.categories.isEmpty(),
                        revision = previousInfo.revision + 1,
                    )

                    // If the write fails, memory stays unchanged and onCommitted is not called.
                    if (!persist(preferences(applicationContext), encoded, updatedInfo)) {
                        return@execute
                    }

                    synchronized(snapshotLock) {
                        previous = previousTree
                        current = tree
                        currentInfo = updatedInfo
                    }
                    previousTree.changedParentCounts(tree, TrackPlayerPlaybackService.ROOT_ID)
                }
            } catch (exception: Exception) {
                Log.w("TrackPlayer", "Unable to persist browse tree", exception)
                return@execute
            }
            // Reached only after a successful commit.
            mainHandler.post { onCommitted?.invoke(replacedState) }
        }
    }

    fun info(context: Context): BrowseTreeInfo {
        synchronized(snapshotLock) { currentInfo }
            ?.let { return it }
        // snapshot sets currentInfo together with current, so the check below finds a value.
        snapshot(context)
        return synchronized(snapshotLock) { checkNotNull(currentInfo) }
    }

    private fun decode(json: String?): BrowseTree? {
        if (json == null) return BrowseTree()

        // Counts only attempts to parse stored JSON, not missing-key defaults.
        decodeCount++
        return try {
            Json.decodeFromString<BrowseTree>(json)
        } catch (exception: Exception) {
            Log.w("TrackPlayer", "Unable to decode browse tree", exception)
            null
        }
    }

    private fun migrate(context: Context, tree: BrowseTree, info: BrowseTreeInfo) {
        val legacy = context.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE)
        if (!legacy.contains(TREE_KEY)) return

        val prefs = preferences(context)
        // If copying into the current file fails, the legacy tree is kept for the next load.
        if (!prefs.contains(TREE_KEY) && !persist(prefs, Json.encodeToString(tree), info)) return

        // Also runs when the current file already holds a tree, so the legacy copy is dropped
        // without overwriting it.
        legacy.edit().remove(TREE_KEY).commit()
    }

    private fun persist(
        prefs: SharedPreferences,
        json: String,
        info: BrowseTreeInfo,
    ): Boolean {
        // Captured before editing, so a failed commit can be undone.
        val previous = prefs.all
        val editor = prefs.edit()
            .putString(TREE_KEY, json)
            .putLong(REVISION_KEY, info.revision)
            .putBoolean(IS_EMPTY_KEY, info.isEmpty)

        try {
            if (commitHook(editor)) return true
            Log.w("TrackPlayer", "Unable to commit browse tree")
        } catch (exception: Exception) {
            Log.w("TrackPlayer", "Unable to persist browse tree", exception)
        }

        // Roll the keys back to the values they had before the failed commit.
        for (key in listOf(TREE_KEY, REVISION_KEY, IS_EMPTY_KEY)) {
            // Writes each key's earlier value back over the pending change; a key that was absent
            // is removed. For example, a revision that was 4 is put back as 4.
            when (val value = previous[key]) {
                is String -> editor.putString(key, value)
                is Long -> editor.putLong(key, value)
                is Boolean -> editor.putBoolean(key, value)
                else -> editor.remove(key)
            }
        }
        try {
            if (!editor.commit()) {
                Log.w("TrackPlayer", "Unable to restore browse tree preferences")
            }
        } catch (exception: Exception) {
            Log.w("TrackPlayer", "Unable to restore browse tree preferences", exception)
        }
        return false
    }

    // Falls back to the legacy preferences while they still hold the tree.
    private fun storedPreferences(context: Context): SharedPreferences {
        // The current file wins whenever it holds the tree; the legacy file is read only while it
        // alone does.
        val prefs = preferences(context)
        if (prefs.contains(TREE_KEY)) return prefs

        val legacy = context.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE)
        return if (legacy.contains(TREE_KEY)) legacy else prefs
    }

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @VisibleForTesting
    internal fun resetForTesting() {
        // Drops queued onCommitted posts so one test's update cannot call into the next test.
        mainHandler.removeCallbacksAndMessages(null)
        onCommitted = null
        synchronized(persistenceLock) {
            synchronized(snapshotLock) {
                current = null
                previous = null
                currentInfo = null
                warmUpScheduled = false
                decodeCount = 0
            }
            executor = writer
            commitHook = { it.commit() }
        }
    }
}
