/*
 * Holds a browse hierarchy of categories, each with nested media items, built from a ReadableArray
 * and searched by media id. Parsing skips malformed entries instead of failing. Lookups walk the
 * categories in order and go depth-first into children, returning the first match.
 * changedParentCounts snapshots each parent's direct children with their own children stripped, so
 * a change deep in the tree is reported only for the parent that directly holds it.
 */
package com.norrivo.trackplayer.models

import com.facebook.react.bridge.ReadableArray
import kotlinx.serialization.Serializable

@Serializable
data class BrowseTree(
    val categories: List<BrowseCategory> = emptyList(),
) {
    companion object {
        fun fromReadableArray(data: ReadableArray): BrowseTree {
            val categories = mutableListOf<BrowseCategory>()
            for (i in 0 until data.size()) {
                // An entry missing its map, mediaId, title or items array is dropped without
                // notice, so such a category never appears in the tree.
                val map = data.getMap(i) ?: continue
                val mediaId = map.getString("mediaId") ?: continue
                val title = map.getString("title") ?: continue
                val itemsArray = map.getArray("items") ?: continue
                val items = parseItems(itemsArray)
                categories.add(BrowseCategory(mediaId, title, items))
            }
            return BrowseTree(categories)
        }

        private fun parseItems(data: ReadableArray): List<BrowseMediaItem> =
            buildList {
                for (i in 0 until data.size()) {
                    val map = data.getMap(i) ?: continue
                    // Only mediaId is required here. Every other field is read only when its key
                    // is present, and children are parsed recursively, so nesting depth has no
                    // limit.
                    val mediaId = map.getString("mediaId") ?: continue
                    add(
                        BrowseMediaItem(
                            mediaId = mediaId,
                            url = if (map.hasKey("url")) map.getString("url") else null,
                            title = if (map.hasKey("title")) map.getString("title") else null,
                            artist = if (map.hasKey("artist")) map.getString("artist") else null,
                            albumTitle = if (map.hasKey("albumTitle")) map.getString("albumTitle") else null,
                            artworkUrl = if (map.hasKey("artworkUrl")) map.getString("artworkUrl") else null,
                            duration = if (map.hasKey("duration")) map.getDouble("duration") else null,
                            isLive = if (map.hasKey("isLive")) map.getBoolean("isLive") else null,
                            extras = MediaItemExtras.parseJson(map),
                            children =
                                map.takeIf { it.hasKey("children") }
                                    ?.getArray("children")
                                    ?.let { parseItems(it) },
                        ),
                    )
                }
            }
    }

    fun findCategory(mediaId: String): BrowseCategory? = categories.find { it.mediaId == mediaId }

    /**
     * flatMap runs the search over every category even after a match is found, and firstOrNull
     * then keeps the match from the earliest category.
     */
    fun findItem(mediaId: String): BrowseMediaItem? = categories.flatMap { findItemRecursive(it.items, mediaId) }.firstOrNull()

    private fun findItemRecursive(
        items: List<BrowseMediaItem>,
        mediaId: String,
    ): List<BrowseMediaItem> {
        for (item in items) {
            // A match at this level wins before its children are searched, so when a parent and a
            // descendant share an id, the parent is returned.
            if (item.mediaId == mediaId) return listOf(item)
            item.children?.let { children ->
                val found = findItemRecursive(children, mediaId)
                if (found.isNotEmpty()) return found
            }
        }
        return emptyList()
    }

    fun findPlayableSiblings(mediaId: String): Pair<List<BrowseMediaItem>, Int>? {
        for (category in categories) {
            val result = findPlayableSiblingsInList(category.items, mediaId)
            if (result != null) return result
        }
        return null
    }

    private fun findPlayableSiblingsInList(
        items: List<BrowseMediaItem>,
        mediaId: String,
    ): Pair<List<BrowseMediaItem>, Int>? {
        // Siblings are the playable items of the list holding the target. With playable items A, B
        // and C and target B, the result is ([A, B, C], 1), and non-playable items are not counted
        // in the index.
        val playable = items.filter(BrowseMediaItem::isPlayable)
        val index = playable.indexOfFirst { it.mediaId == mediaId }
        if (index >= 0) return playable to index

        // Children are searched only after the current level fails, so the shallowest list that
        // holds the id as a playable item wins.
        for (item in items) {
            val children = item.children ?: continue
            val childResult = findPlayableSiblingsInList(children, mediaId)
            if (childResult != null) return childResult
        }
        return null
    }

    // Returns the ids of parents whose direct children differ in the updated tree, with their new child count.
    fun changedParentCounts(
        updated: BrowseTree,
        rootId: String,
    ): List<Pair<String, Int>> {
        val changed = mutableListOf<Pair<String, Int>>()
        val currentRoot = categories.map { it.mediaId to it.title }
        val updatedRoot = updated.categories.map { it.mediaId to it.title }
        // The root counts as changed when a category is added, removed, reordered or renamed, and
        // it is reported with the new category count.
        if (currentRoot != updatedRoot) changed.add(rootId to updated.categories.size)

        val currentParents = parentChildren()
        val updatedParents = updated.parentChildren()
        (currentParents.keys + updatedParents.keys).forEach { id ->
            if (currentParents[id] != updatedParents[id]) {
                // A parent that is gone from the updated tree is reported with count 0, and a new
                // parent is reported with its full child count.
                changed.add(id to (updatedParents[id]?.size ?: 0))
            }
        }
        return changed
    }

    private fun parentChildren(): Map<String, List<BrowseMediaItem>> {
        // The map keeps insertion order, so changes are reported for current parents in tree
        // order, then for parents found only in the updated tree. A repeated id overwrites the
        // earlier entry.
        val parents = linkedMapOf<String, List<BrowseMediaItem>>()
        categories.forEach { category ->
            parents[category.mediaId] = category.items.map { it.descriptor() }
            collectNestedParents(category.items, parents)
        }
        return parents
    }

    private fun collectNestedParents(
        items: List<BrowseMediaItem>,
        parents: MutableMap<String, List<BrowseMediaItem>>,
    ) {
        items.forEach { item ->
            val children = item.children ?: return@forEach
            // Only non-playable items that have children are recorded as parents. A playable
            // item's children are neither recorded nor searched.
            if (!item.isPlayable()) {
                parents[item.mediaId] = children.map { it.descriptor() }
                collectNestedParents(children, parents)
            }
        }
    }

    // Strips nested children so that only an item's own fields are compared.
    private fun BrowseMediaItem.descriptor(): BrowseMediaItem = copy(children = if (isBrowsable()) emptyList() else null)
}
