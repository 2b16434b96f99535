/*
 * Error type that carries a numeric code alongside its message and is thrown as an
 * IllegalStateException.
 */
package com.lanrania.module_custom.data

class CozeApiException(
    val code: Int,
    override val message: String
) : IllegalStateException(message)
