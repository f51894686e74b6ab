package com.zalvelor.app

// Maps a list index to the content type of the item at that index.
class AppsScreenItemContentTypes(private val contentType: (InstalledApp) -> Any?, private val items: List<InstalledApp>) : (Int) -> Any? {
    /**
     * Index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
