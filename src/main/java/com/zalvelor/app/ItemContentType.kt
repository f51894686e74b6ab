/*
 * Maps a list index to that item's content type; bad indexes throw.
 */
package com.zalvelor.app

class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
