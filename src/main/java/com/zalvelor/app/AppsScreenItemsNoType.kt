package com.zalvelor.app

// Default content type: no item has one.
object AppsScreenItemsNoType : (Any?) -> Nothing? {
    /**
     * Always null, so every item in the list shares one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
