/*
 * Maps a list index to the key computed for the item there.
 */
package com.zalvelor.app

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
