/*
 * Returns null for every index, after reading items[i], so a bad index throws.
 */
package com.ixvania.store

import com.ixvania.data.Song

class ItemsIndexedContentType(
    private val items: List<Song>,
) : (Int) -> Any? { override fun invoke(i: Int): Any? { items[i]; return null } }
