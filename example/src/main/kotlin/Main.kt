/*
 * Parses a snake_case JSON array into Book objects through a camelCase key mapper and prints them;
 * Emma has no on_loan, so it takes the default false.
 */
package example

import java.io.StringReader
import org.privolia.kotlin.JsonParser
import org.privolia.kotlin.LOWER_CAMEL_CASE
import org.privolia.kotlin.LOWER_SNAKE_CASE

data class Book(val title: String, val pageCount: Int, val onLoan: Boolean = false)

fun main() {
    val json = """[{"title": "Dune", "page_count": 412, "on_loan": true}, {"title": "Emma", "page_count": 474}]"""
    val books = JsonParser().keyMapper(LOWER_SNAKE_CASE, LOWER_CAMEL_CASE).parseList<Book>(StringReader(json))
    println(books)
}
