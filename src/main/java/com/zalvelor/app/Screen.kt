/*
 * Lists the app's screens as plain constants with no attached data.
 */
package com.zalvelor.app

enum class Screen { MAIN, SETTINGS, APPS, SITES, IMPORT, LOGIN, CABINET, TOP_UP, PAY_TOP_UP }
