/*
 * Checks that skipping unknown keys inside a list element stops at that element's own closing
 * brace, and that a converter property absent from the target fails.
 */
package org.privolia.kotlin

import java.io.StringReader
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class Kelvin(val kelvin: Double, val label: String)

@JsonConverter(Kelvin::class)
data class Cold(val label: String)

class JsonParserTest {
    private val parser = JsonParser()

    @Test
    fun restOfObjectSkippedInList() {
        // The "}" inside a string must not end the skip early.
        val json = """[{"name": "a", "x": [1], "count": 1, "y": {"z": [null, "}"]}, "w": 2}, {"count": 2, "name": "b"}]"""
        assertEquals(listOf(Item("a", 1), Item("b", 2)), parser.ignoreVerboseJson().parseList<Item>(StringReader(json)))
    }

    @Test
    fun converterPropertyMissingInTarget() {
        assertFailsWith<JsonException> { parser.parse<Cold>(StringReader("""{"kelvin": 1.0, "label": "x"}""")) }
    }
}
