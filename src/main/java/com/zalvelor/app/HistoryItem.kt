/*
 * Immutable record of a kind, whole-number amount and time, compared by all three fields.
 */
package com.zalvelor.app

data class HistoryItem(val kind: String, val amountRub: Int, val atMillis: Long)
