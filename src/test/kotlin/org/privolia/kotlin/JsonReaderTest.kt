/*
 * Tests the character reader beneath the parser: escape handling, input handed over in small
 * reads, how plain numbers are narrowed, and rejecting an invalid token while skipping.
 */
package org.privolia.kotlin

import java.io.Reader
import java.io.StringReader
import java.math.BigInteger
import kotlin.reflect.typeOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** Hands the text over at most six chars a read, or as many as given. */
class Pieces(private val text: String, private val size: Int = 6) : Reader() {
    private var at = 0

    override fun read(cbuf: CharArray, off: Int, len: Int): Int {
        if (at == text.length) return -1
        // Copies the smallest of the piece size, the caller's room and what is left; asking for
        // 100 chars of "abcdefgh" yields 6, then 2, then -1.
        val n = minOf(size, len, text.length - at)
        text.toCharArray(cbuf, off, at, at + n)
        at += n
        return n
    }

    override fun close() {}
}

class JsonReaderTest {
    private val parser = JsonParser()

    @Test
    fun escapes() {
        assertEquals("q\"b\\c\nd\teA", parser.parse(StringReader(""" "q\"b\\c\nd\te\u0041" """), typeOf<String>()))
        // \x is not a JSON escape, and on the next line a raw newline inside quotes is refused
        // too.
        assertFailsWith<JsonException> { parser.parse(StringReader(""""a\x""""), typeOf<String>()) }
        assertFailsWith<JsonException> { parser.parse(StringReader("\"a\nb\""), typeOf<String>()) }
    }

    @Test
    fun smallPieces() {
        val json = """[{"name": "a\"\u0041\\b", "skip": {"k": [true, null, -1.5e3, "x\\\"y"], "e": {}},
            "count": 12345, "rest": [null, {"z": []}, "\u00e9", "a\u00e8", "ab\u00e7"]}, {"name": "a name over many pieces", "count": 2}]"""
        val whole = parser.parse(StringReader(json), typeOf<Any>())
        // Reads of 6 and of 1 char split escapes and words across read boundaries, yet must give
        // the same value as one whole read.
        assertEquals(whole, parser.parse(Pieces(json), typeOf<Any>()))
        assertEquals(whole, parser.parse(Pieces(json, 1), typeOf<Any>()))
        val lenient = parser.ignoreVerboseJson()
        assertEquals(lenient.parseList<Item>(StringReader(json)), lenient.parseList<Item>(Pieces(json)))
    }

    @Test
    fun numbersNarrowed() {
        // Integers take Int, then Long, then BigInteger as range requires; a fraction or exponent
        // gives Double, so 2E3 becomes 2000.0.
        assertEquals(listOf(1, -2147483649L, 3000000000L, BigInteger("100000000000000000000"), 1.5, 2000.0),
                parser.parse(StringReader("[1, -2147483649, 3000000000, 100000000000000000000, 1.5, 2E3]"), typeOf<Any>()))
    }

    @Test
    fun skipRefusesBareWord() {
        // An unquoted word is not valid JSON, so skipping an unknown key must still reject it.
        assertFailsWith<JsonException> {
            parser.ignoreVerboseJson().parse<Item>(StringReader("""{"x": nope, "name": "a", "count": 1}"""))
        }
    }
}
