package com.zalvelor.app

/** Ошибка API. code — машиночитаемый код ошибки. */
class ApiException(val status: Int, val code: String, message: String) : Exception(message)
