package com.zalvelor.app

import java.util.Locale

// Formats a byte count as binary gigabytes with one decimal.
private fun gigabytes(bytes: Long): String =
    String.format(Locale.getDefault(), "%.1f \u0413\u0411", bytes / 1.073741824E9)
