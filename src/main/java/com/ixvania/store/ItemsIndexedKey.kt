/*
 * Adapts an (index, song) key function into an index-only lookup over items.
 */
package com.ixvania.store

import com.ixvania.data.Song

class ItemsIndexedKey(
    private val key: (index: Int, item: Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}
