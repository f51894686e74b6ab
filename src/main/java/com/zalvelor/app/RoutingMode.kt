/*
 * Names the routing modes as plain constants with no fields or behavior.
 */
package com.zalvelor.app

enum class RoutingMode { ALL, RUSSIA_DIRECT, SELECTED_APPS }
