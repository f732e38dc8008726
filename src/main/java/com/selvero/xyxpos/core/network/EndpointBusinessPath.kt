/*
 * Wraps one path string in a data class with value-based equality.
 */
package com.selvero.xyxpos.core.network

internal data class EndpointBusinessPath(val encodedPath: String)
