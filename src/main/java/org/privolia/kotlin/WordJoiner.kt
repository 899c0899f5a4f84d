/*
 * Turns a name into a list of words and back; KeyMapper uses these in pairs.
 */
package org.privolia.kotlin

interface WordJoiner {
    fun split(key: String): List<String>
    fun join(wordList: List<String>): String
}
