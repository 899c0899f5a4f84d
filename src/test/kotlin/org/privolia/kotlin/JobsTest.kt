/*
 * Exercises JsonParser end to end: the classes above are target shapes, and each test feeds JSON
 * text to parse, parseList or a typed parse, then compares the result or expects a JsonException.
 * Option calls such as keyMapper or appendOption yield a configured parser, and the options test
 * shows that the parser they were called on keeps its old behaviour.
 */
package org.privolia.kotlin

import java.io.StringReader
import java.math.BigDecimal
import java.math.BigInteger
import java.time.Duration
import java.util.Locale
import kotlin.reflect.KTypeProjection
import kotlin.reflect.KVariance
import kotlin.reflect.full.createType
import kotlin.reflect.typeOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively

data class Item(val name: String, val count: Int)

/**
 * Covers each scalar kind the parser maps, plus a nullable field, a list and a nested object.
 */
data class Order(val id: Long, val price: Double, val ratio: Float, val big: BigInteger, val exact: BigDecimal,
                 val paid: Boolean, val note: String?, val sizes: List<Int>, val first: Item)

/**
 * count falls back to 5 when its key is absent, unless defaults are disabled.
 */
data class Sized(val name: String, val count: Int = 5)

/**
 * The annotation lets this class skip unknown keys without the parser option; see extraKeys.
 */
@IgnoreVerboseJson
data class Lenient(val name: String, val count: Int)

data class User(val userId: Long, val userName: String)

/**
 * The explicit key "ID" is matched as written instead of through the key mapper.
 */
data class Keyed(@JsonKey("ID") val userId: Long, val userName: String)

class Fahrenheit(fahrenheit: Double, val label: String) {
    /**
     * Worked: 212.0 gives (212 − 32) × 5 / 9 = 100.0, the celsius that Temperature receives.
     */
    val celsius = (fahrenheit - 32) * 5 / 9
}

/**
 * JSON keys match Fahrenheit's constructor, and the resulting Temperature takes Fahrenheit's
 * celsius and label properties.
 */
@JsonConverter(Fahrenheit::class)
data class Temperature(val celsius: Double, val label: String)

class JobsTest {
    private val parser = JsonParser()

    @Test
    fun parsesObject() {
        // 3000000000 exceeds Int range, so id needs Long; big exceeds Long, so it needs
        // BigInteger.
        val json = """{"id": 3000000000, "price": 9.5, "ratio": 0.5, "big": 100000000000000000000,
            "exact": 1.25, "paid": true, "note": null, "sizes": [1, 2], "first": {"name": "a", "count": 1}}"""
        assertEquals(Order(3000000000, 9.5, 0.5f, BigInteger("100000000000000000000"), BigDecimal("1.25"),
                true, null, listOf(1, 2), Item("a", 1)), parser.parse<Order>(StringReader(json)))
        // A quoted number is not coerced to Int, and null is refused for a non-null String.
        assertFailsWith<JsonException> { parser.parse<Item>(StringReader("""{"name": "a", "count": "1"}""")) }
        assertFailsWith<JsonException> { parser.parse<Item>(StringReader("""{"name": null, "count": 1}""")) }
        // Cutting before ", 2]" leaves input ending in "[1"; the parser must throw on this early
        // end within ten seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(10)) {
            assertFailsWith<JsonException> { parser.parse<Order>(StringReader(json.substringBefore(", 2]"))) }
        }
    }

    @Test
    fun list() {
        assertEquals(listOf(Item("a", 1), Item("b", 2)), parser.parseList<Item>(
                StringReader("""[{"name": "a", "count": 1}, {"name": "b", "count": 2}]""")))
    }

    @Test
    fun typed() {
        assertEquals(mapOf("a" to listOf(1, 2), "b" to listOf()),
                parser.parse(StringReader("""{"a": [1, 2], "b": []}"""), typeOf<Map<String, List<Int>>>()))
        assertEquals(mapOf("a" to listOf(1, null, "x", false), "b" to mapOf("c" to null, "d" to 2.5)),
                parser.parse(StringReader("""{"a": [1, null, "x", false], "b": {"c": null, "d": 2.5}}"""), typeOf<Any>()))
        assertNull(parser.parse(StringReader("null"), typeOf<String?>()))
        assertEquals(7, parser.parse(StringReader(" 7 "), typeOf<Int>()))
        // A top-level null is refused when the requested type is not nullable.
        assertFailsWith<JsonException> { parser.parse(StringReader("null"), typeOf<Any>()) }
        // A Map with Int keys is refused even though the key "1" looks numeric.
        assertFailsWith<JsonException> { parser.parse(StringReader("""{"1": "a"}"""), typeOf<Map<Int, String>>()) }
        val inList = List::class.createType(listOf(KTypeProjection(KVariance.IN, typeOf<Int>())))
        assertFailsWith<JsonException> { parser.parse(StringReader("[1, 2]"), inList) }
    }

    @Test
    fun defaults() {
        assertEquals(Sized("a"), parser.parse<Sized>(StringReader("""{"name": "a"}""")))
        assertFailsWith<JsonException> { parser.disableDefaultParameters().parse<Sized>(StringReader("""{"name": "a"}""")) }
        assertFailsWith<JsonException> { parser.parse<Sized>(StringReader("""{"count": 1}""")) }
    }

    @Test
    fun extraKeys() {
        // The unknown value nests an array and an object, so skipping it must consume the whole
        // nested value before count is read.
        val json = """{"name": "a", "extra": [1, {"b": "c"}], "count": 2}"""
        assertFailsWith<JsonException> { parser.parse<Item>(StringReader(json)) }
        assertEquals(Item("a", 2), parser.ignoreVerboseJson().parse<Item>(StringReader(json)))
        assertEquals(Lenient("a", 2), parser.parse<Lenient>(StringReader(json)))
    }

    @Test
    fun keyMapping() {
        val snake = parser.keyMapper(LOWER_SNAKE_CASE, LOWER_CAMEL_CASE)
        assertEquals(User(1, "a"), snake.parse<User>(StringReader("""{"user_id": 1, "user_name": "a"}""")))
        assertFailsWith<JsonException> { parser.parse<User>(StringReader("""{"user_id": 1, "user_name": "a"}""")) }
        val mapper = KeyMapper(LOWER_SNAKE_CASE, LOWER_CAMEL_CASE)
        assertEquals("itemCount", mapper.jsonToKotlin("item_count"))
        assertEquals("item_count", mapper.kotlinToJson("itemCount"))
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("tr"))
        try {
            assertEquals("itemList", mapper.jsonToKotlin("ITEM_LIST"))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun explicitKey() {
        val snake = parser.keyMapper(LOWER_SNAKE_CASE, LOWER_CAMEL_CASE)
        assertEquals(Keyed(1, "a"), snake.parse<Keyed>(StringReader("""{"ID": 1, "user_name": "a"}""")))
        // Once a key is given explicitly, the mapped name user_id no longer matches.
        assertFailsWith<JsonException> { snake.parse<Keyed>(StringReader("""{"user_id": 1, "user_name": "a"}""")) }
    }

    @Test
    fun converter() {
        assertEquals(Temperature(100.0, "boil"),
                parser.parse<Temperature>(StringReader("""{"fahrenheit": 212.0, "label": "boil"}""")))
    }

    @Test
    fun typeHelper() {
        assertEquals(typeOf<Item>(), Item::class.createNonParameterizedType())
        assertFailsWith<IllegalArgumentException> { Map::class.createNonParameterizedType() }
    }

    @Test
    fun options() {
        val json = """{"name": "a", "extra": 1, "count": 2}"""
        val strict = parser.disableDefaultParameters()
        // lenient keeps strict's disabled defaults, so Sized without count still fails, and adds
        // key skipping; strict itself still rejects the extra key.
        val lenient = strict.appendOption(ignoreVerboseJson = true)
        assertEquals(Item("a", 2), lenient.parse<Item>(StringReader(json)))
        assertFailsWith<JsonException> { lenient.parse<Sized>(StringReader("""{"name": "a", "extra": 1}""")) }
        assertFailsWith<JsonException> { strict.parse<Item>(StringReader(json)) }
    }
}
