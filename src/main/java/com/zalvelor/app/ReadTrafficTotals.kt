package com.zalvelor.app

import android.net.TrafficStats

private fun readTrafficTotals(): Pair<Long, Long> {
    // Device-wide (rx, tx) byte totals; each may be UNSUPPORTED (-1).
    return TrafficStats.getTotalRxBytes() to TrafficStats.getTotalTxBytes()
}
