package org.privolia.kotlin

import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Target
import kotlin.reflect.KClass

/**
 * When you specified this annotation to the class,
 * the parser convert JSON elements to the class specified as the argument by using the method call [parse].
 * */
@Target(AnnotationTarget.CLASS)
annotation class JsonConverter(val converter: KClass<*>)
