/*
 * An Exception subclass that carries only a message, with no cause or extra fields.
 */
package com.zalvelor.app

class SubscriptionException(message: String) : Exception(message)
