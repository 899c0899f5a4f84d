package org.privolia.kotlin

import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Target

/**
 * When you specified this annotation to parameters,
 * the parser determine the assign parameters by checking the json key specified by the annotation
 * */
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class JsonKey(val key: String)
