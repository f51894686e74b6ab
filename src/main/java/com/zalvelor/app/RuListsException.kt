/*
 * Signals routing list download, size and validation failures with a readable message.
 */
package com.zalvelor.app

class RuListsException(message: String) : Exception(message)
