/*
 * Looks up the persona at a list index and returns its content type.
 */
package com.ixvania.ui.voice

import com.ixvania.data.Persona

/** Аналогично [ItemKeyAt]: тип содержимого по индексу. */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Persona>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        // Throws if the index is not a Number or falls outside the items.
        val i = (index as Number).toInt()
        return contentType(items[i])
    }
}
