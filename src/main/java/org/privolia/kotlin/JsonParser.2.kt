package org.privolia.kotlin

import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.createType

/**
 * Only classes without type parameters get a type here; any generic class fails with
 * IllegalArgumentException instead of guessing its arguments.
 */
fun KClass<*>.createNonParameterizedType(): KType {
    if (typeParameters.isEmpty()) {
        return createType()
    } else {
        val message = when (typeParameters.size) {
            1 -> "${simpleName} has type argument"
            else -> "${simpleName} has type arguments"
        }
        throw IllegalArgumentException(message)
    }
}
