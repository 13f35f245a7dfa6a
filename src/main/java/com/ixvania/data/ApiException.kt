/*
 * An IOException that carries an optional error code and an HTTP status, zero by default.
 */
package com.ixvania.data

import java.io.IOException

class ApiException(message: String, val code: String? = null, val httpCode: Int = 0) : IOException(message)
