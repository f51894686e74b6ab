package com.zalvelor.app

// Maps a list index to the key of the item at that index.
class AppsScreenItemKeys(private val key: (InstalledApp) -> Any, private val items: List<InstalledApp>) : (Int) -> Any {
    /**
     * Index must lie within items; keys from key must be unique, as lazy lists require.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
