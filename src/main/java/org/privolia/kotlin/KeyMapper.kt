/*
 * Converts names between a JSON key style and a Kotlin property style by splitting the name into
 * words with one WordJoiner and joining them with the other. Two joiners are defined here:
 * lowercase words separated by underscores, and camel case.
 */
package org.privolia.kotlin

import java.util.LinkedList
import java.util.Locale

class KeyMapper(val json: WordJoiner, val kotlin: WordJoiner) {
    fun jsonToKotlin(jsonKey: String): String {
        val wordList = this.json.split(jsonKey)
        return this.kotlin.join(wordList)
    }

    fun kotlinToJson(kotlinPropertyName: String): String {
        val wordList = this.kotlin.split(kotlinPropertyName)
        return this.json.join(wordList)
    }
}

val LOWER_SNAKE_CASE: WordJoiner = object : WordJoiner {
    override fun split(key: String): List<String> {
        // Empty pieces are dropped, so "__user__id" becomes ["user", "id"].
        return key.split("_")
            .map { it.lowercase(Locale.ROOT) }
            .filterNot(String::isEmpty)
    }

    override fun join(wordList: List<String>): String {
        return wordList.joinToString("_")
    }
}

val LOWER_CAMEL_CASE: WordJoiner = object : WordJoiner {
    override fun split(key: String): List<String> {
        val wordList: MutableList<String> = LinkedList()
        val word = StringBuffer()
        for (char in key) {
            // Each uppercase letter closes the current word and starts a new lowercased one, so
            // "userId" gives ["user", "id"] and "URL" gives ["u", "r", "l"].
            if (char.isUpperCase()) {
                if (word.isNotEmpty()) {
                    wordList.add(word.toString())
                    word.delete(0, word.length)
                }
                word.append(char.lowercaseChar())
                continue
            }
            word.append(char)
        }

        if (word.isNotEmpty()) {
            wordList.add(word.toString())
        }

        return wordList
    }

    override fun join(wordList: List<String>): String {
        // ["user", "id"] becomes "UserId", and then "userId" once the first character is lowered.
        return wordList.joinToString(separator = "") { it.first().uppercaseChar() + it.drop(1) }
            .replaceFirstChar { it.lowercase(Locale.ROOT) }
    }
}
