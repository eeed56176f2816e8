/*
 * Exception with a user-facing message, thrown by Api when a request fails.
 */
package org.drabevik.firn

class ApiError(msg: String) : Exception(msg)
