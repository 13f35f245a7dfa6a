package com.ixvania.ui.voice

import com.ixvania.data.Persona

/** Ключ элемента lazy-сетки по индексу: [key] от элемента [items]. */
internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Persona>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        // index must be a Number within the bounds of items, otherwise the cast or lookup throws.
        val i = (index as Number).toInt()
        return key(items[i])
    }
}
