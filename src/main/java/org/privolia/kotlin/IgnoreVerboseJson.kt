package org.privolia.kotlin

import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Target

/**
 * When you specified this annotation to the class,
 * the parser ignore verbose JSON that has extra JSON elements.
 * */
@Target(AnnotationTarget.CLASS)
annotation class IgnoreVerboseJson
