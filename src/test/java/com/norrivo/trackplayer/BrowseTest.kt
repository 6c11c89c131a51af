/*
 * Tests the browse tree end to end and in isolation. A media browser connected to the service
 * walks categories set from JS, reads extras, plays an item and hears of changes. BrowseTree's
 * sibling and change helpers are checked directly, and BrowseTreeRepository is shown to keep its
 * last committed tree and to move a tree out of the legacy preferences.
 */
package com.norrivo.trackplayer

import android.content.Context
import androidx.media3.common.MediaItem
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.norrivo.trackplayer.models.BrowseCategory
import com.norrivo.trackplayer.models.BrowseMediaItem
import com.norrivo.trackplayer.models.BrowseTree
import jvmhost.AndroidHost
import jvmhost.JsRecorder
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class BrowseTest : AppTestBase() {
    /**
     * Titles are the id upper-cased, and leaving url null makes an item that is not playable.
     */
    private fun item(id: String, url: String?) = JavaOnlyMap.of("mediaId", id, "title", id.uppercase()).apply { url?.let { putString("url", it) } }

    @Test
    fun aMediaBrowserWalksThePlaysAndHearsOfChanges() {
        setUp()
        val a = tone("a").path
        val hint = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"
        // The hint arrives as the JS Double 2.0; parseJson stores it as the whole number 2, and
        // toBundle writes it with putInt, which is why getInt reads 2 below.
        val b = item("b", a).apply { putMap("extras", JavaOnlyMap.of(hint, 2.0, "note", "n")) }
        val music = JavaOnlyArray.of(JavaOnlyMap.of("mediaId", "folder", "title", "Folder", "children", JavaOnlyArray.of(item("c1", a))), item("a", a), b)
        val tree = JavaOnlyArray.of(
            JavaOnlyMap.of("mediaId", "music", "title", "Music", "items", music),
            JavaOnlyMap.of("mediaId", "radio", "title", "Radio", "items", JavaOnlyArray.of(item("r", a))),
            JavaOnlyMap.of("title", "no mediaId", "items", JavaOnlyArray()),
        )
        module.setBrowseTree(tree)
        AndroidHost.settle()
        val changes = mutableListOf<Pair<String, Int>>()
        val browser = AndroidHost.connectBrowser { parent, count -> changes += parent to count }
        fun children(id: String) = browser.getChildren(id, 0, 50, null).get().value!!.map { it.mediaId }
        assertEquals("trackplayer_root", browser.getLibraryRoot(null).get().value!!.mediaId)
        assertEquals(listOf("music", "radio"), children("trackplayer_root"))
        assertEquals(listOf("folder", "a", "b"), children("music"))
        assertEquals(listOf("c1"), children("folder"))
        assertEquals("B", browser.getItem("b").get().value!!.mediaMetadata.title)
        fun extras() = browser.getChildren("music", 0, 50, null).get().value!!.single { it.mediaId == "b" }.mediaMetadata.extras!!
        assertEquals(2, extras().getInt(hint))
        assertEquals("n", extras().getString("note"))
        idle(10)
        // Browsing is expected to start a headless JS task that asks for a refresh.
        assertTrue(JsRecorder.headlessTasks.any { it.data!!.getString("event") == "event.browse-refresh-requested" })

        // Choosing b builds the queue from b's playable siblings. The folder has no url, so the
        // queue is a, b, and b is at index 1.
        browser.setMediaItem(MediaItem.Builder().setMediaId("b").build())
        browser.prepare()
        idleUntil { module.getQueue().size() == 2 }
        assertEquals(listOf("a", "b"), module.getQueue().strings("mediaId"))
        assertEquals(1.0, module.getActiveMediaItemIndex())

        browser.subscribe("music", null)
        idle(100)
        changes.clear()
        // Adding d to music and setting the tree again should tell the subscribed browser that
        // music now has 4 children, and should bump the revision to 2.
        music.pushMap(item("d", a))
        module.setBrowseTree(tree)
        AndroidHost.settle()
        assertEquals(listOf("music" to 4), changes)
        assertEquals(2.0, module.getBrowseTreeInfo().getDouble("revision"), 0.0)
        // After a reset, the tree is read back from storage, and the extras survive that round
        // trip.
        BrowseTreeRepository.resetForTesting()
        assertEquals(2, extras().getInt(hint))
        browser.release()
    }

    @Test
    fun siblingIndexCountsPlayableItemsAndChangesReportEachParent() {
        val folder = BrowseMediaItem("folder", children = listOf(BrowseMediaItem("c", url = "c")))
        val tree = BrowseTree(listOf(BrowseCategory("music", "Music", listOf(folder, BrowseMediaItem("a", url = "a"), BrowseMediaItem("b", url = "b")))))
        // c's only playable sibling is itself, at index 0 within the folder.
        assertEquals(listOf("c") to 0, tree.findPlayableSiblings("c")!!.let { (items, i) -> items.map { it.mediaId } to i })
        val updated = BrowseTree(listOf(BrowseCategory("music", "Music", listOf(BrowseMediaItem("a", url = "a")))))
        // Shrinking music to one item reports music with 1 and the vanished folder with 0. Going
        // from that tree to an empty one reports the root and music with 0.
        assertEquals(listOf("music" to 1, "folder" to 0), tree.changedParentCounts(updated, "root"))
        assertEquals(listOf("root" to 0, "music" to 0), updated.changedParentCounts(BrowseTree(), "root"))
    }

    @Test
    fun aFailedCommitKeepsTheLastGoodTree() {
        setUp()
        module.setBrowseTree(JavaOnlyArray.of(JavaOnlyMap.of("mediaId", "music", "title", "Music", "items", JavaOnlyArray.of(item("a", "a")))))
        idleUntil(realMs = 10) { module.getBrowseTreeInfo().getDouble("revision") == 1.0 }
        // A hook that returns false makes the next commit fail.
        BrowseTreeRepository.commitHook = { false }
        module.setBrowseTree(JavaOnlyArray.of(JavaOnlyMap.of("mediaId", "radio", "title", "Radio")))
        idleUntil(realMs = 10) { ShadowLog.getLogsForTag("TrackPlayer").any { it.msg == "Unable to commit browse tree" } }
        // The revision stays 1, and the snapshot keeps music, both now and after a reset.
        assertEquals(1.0, module.getBrowseTreeInfo().getDouble("revision"), 0.0)
        assertEquals(listOf("music"), BrowseTreeRepository.snapshot(app).categories.map { it.mediaId })
        BrowseTreeRepository.resetForTesting()
        assertEquals(listOf("music"), BrowseTreeRepository.snapshot(app).categories.map { it.mediaId })
    }

    @Test
    fun aTreeInTheLegacyPreferencesMovesToItsOwn() {
        val stored = BrowseTree(listOf(BrowseCategory("music", "Music", listOf(BrowseMediaItem("a", url = "a")))))
        val legacy = app.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE)
        // The tree is written under browse_tree in TrackPlayerPrefs, the preferences PlayerConfig
        // also uses.
        legacy.edit().putString("browse_tree", Json.encodeToString(stored)).commit()
        BrowseTreeRepository.resetForTesting()
        assertEquals(stored, BrowseTreeRepository.snapshot(app))
        assertFalse(legacy.contains("browse_tree"))
        assertTrue(app.getSharedPreferences(BrowseTreeRepository.PREFS_NAME, Context.MODE_PRIVATE).contains("browse_tree"))
        // A second reset reads the same tree, now from the new preferences.
        BrowseTreeRepository.resetForTesting()
        assertEquals(stored, BrowseTreeRepository.snapshot(app))
    }
}
