/*
 * Checks word splitting: snake case drops empty pieces, and each capital in userID starts its own
 * word.
 */
package org.privolia.kotlin

import kotlin.test.Test
import kotlin.test.assertEquals

class KeyMapperTest {
    @Test
    fun split() {
        assertEquals(listOf("a", "b"), LOWER_SNAKE_CASE.split("__a_b_"))
        assertEquals(listOf("user", "i", "d"), LOWER_CAMEL_CASE.split("userID"))
    }
}
