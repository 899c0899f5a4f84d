/*
 * Exception raised whenever JSON text cannot be mapped onto requested types.
 */
package org.privolia.kotlin

class JsonException(message: String) : Exception(message)
