/*
 * Summary of a stored tree: categories empty, and its revision count.
 */
package com.norrivo.trackplayer

data class BrowseTreeInfo(val isEmpty: Boolean, val revision: Long)
