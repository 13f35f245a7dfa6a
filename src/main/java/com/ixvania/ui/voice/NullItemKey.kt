package com.ixvania.ui.voice

/** Для любого элемента возвращает null. */
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument; every element, null included, maps to null.
     */
    override fun invoke(p: Any?): Any? = null
}
