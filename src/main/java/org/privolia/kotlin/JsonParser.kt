/*
 * Reads JSON from a Reader into a Kotlin value described by a KType: a number, boolean, string,
 * Any, List, Map, or any class built through its primary constructor. parse wraps the Reader in a
 * JsonReader, closes it afterwards, and hands the type to readValue, which recurses through
 * element, value and constructor parameter types. For an object, arguments for the primary
 * constructor are collected from its JSON entries. A key may first go to a converter class named
 * by JsonConverter, whose properties are then copied into the target's arguments. Parser options
 * are immutable, and each option method returns a new parser.
 */
package org.privolia.kotlin

import java.io.Reader
import java.math.BigDecimal
import java.math.BigInteger
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.KProperty1
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection
import kotlin.reflect.KVariance
import kotlin.reflect.full.createType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor

/**
 * @param ignoreVerboseJson
 *  parser continue to parse while there are remained json values
 *  default value : false default
 *
 * @param enableDefaultParameters
 *  if no json value passed to the 'parameter of primary constructor' specified default value,
 *   the parser use the default value
 *  default value: true
 *
 * @param keyMapper
 *  json key -> kotlin key
 *  null: the keys have no change
 *  default value: null
 * */
class JsonParser(
        val ignoreVerboseJson: Boolean = false,
        val enableDefaultParameters: Boolean = true,
        val keyMapper: KeyMapper? = null
) {

    /**
     * Copies this parser with only the given arguments replaced; the receiver is never changed.
     */
    fun appendOption(ignoreVerboseJson: Boolean = this.ignoreVerboseJson,
                     enableDefaultParameters: Boolean = this.enableDefaultParameters,
                     keyMapper: KeyMapper? = this.keyMapper) =
            JsonParser(ignoreVerboseJson, enableDefaultParameters, keyMapper)

    fun ignoreVerboseJson() = appendOption(ignoreVerboseJson = true)

    fun disableDefaultParameters() = appendOption(enableDefaultParameters = false)

    fun keyMapper(json: WordJoiner, kotlin: WordJoiner) = appendOption(keyMapper = KeyMapper(json, kotlin))

    /**
     * Classes with type parameters are rejected by createNonParameterizedType, so lists go through
     * parseList instead.
     */
    inline fun <reified T : Any> parse(reader: Reader) = parse(reader, T::class.createNonParameterizedType()) as T

    /**
     * Builds the type List<out T> so that readValue takes its List branch with T as the element
     * type; the cast holds because that branch returns an ArrayList of values read as T.
     */
    inline fun <reified T : Any> parseList(reader: Reader): List<T> =
            List::class.createType(listOf(KTypeProjection(
                    KVariance.OUT, T::class.createNonParameterizedType()))).let {
                parse(reader, it) as List<T>
            }

    fun parse(reader: Reader, kType: KType): Any? {
        // use closes the JsonReader even when reading throws.
        return JsonReader(reader).use { it.readValue(kType) }
    }

    private fun JsonReader.readValue(kType: KType): Any? {
        // Only a nullable type accepts a JSON null here; for a non-nullable type the value goes to
        // the parse call of its class.
        if (kType.isMarkedNullable && nextIsNull()) {
            return null
        }

        return when (kType.classifier) {
            Int::class -> parseNextInt()
            Long::class -> parseNextLong()
            Double::class -> parseNextDouble()
            Float::class -> parseNextFloat()
            BigInteger::class -> parseNextBigInteger()
            BigDecimal::class -> parseNextBigDecimal()
            Boolean::class -> parseNextBoolean()
            String::class -> parseNextString()
            Any::class -> parseNextAny()
            List::class -> {
                if (kType.arguments.size != 1) {
                    throw JsonException("The type arguments for List is not single.")
                }
                // An out or invariant argument is accepted; a star projection has no type, so its
                // elements are read as Any.
                if (kType.arguments.single().variance == KVariance.IN) {
                    throw JsonException("'in' variance is specified for List")
                }
                val elementType = kType.arguments.single().type ?: Any::class.createType()
                return ArrayList<Any?>().apply {
                    // Elements are read until hasNextElement reports the end, each with the same
                    // element type, e.g. [1,2] as List<Int> gives [1, 2].
                    startToParseArray()
                    while (hasNextElement()) {
                        add(readValue(elementType))
                    }
                }
            }
            Map::class -> {
                if (kType.arguments.size != 2) {
                    throw JsonException("The number of type arguments for Map is not 2.")
                }
                val keyType = kType.arguments[0].type
                // Only String keys are allowed, and a star projection's missing type also fails
                // this check.
                if (keyType?.classifier != String::class) {
                    throw JsonException("Non-string key is specified.")
                }
                if (kType.arguments[1].variance == KVariance.IN) {
                    throw JsonException("'in' variance is specified for the value of Map.")
                }
                val valueType = kType.arguments[1].type ?: Any::class.createType()

                // A repeated JSON key keeps its last value, because HashMap put replaces the
                // earlier one.
                return HashMap<String, Any?>().apply {
                    startToParseObject()
                    while (hasNextEntry()) {
                        val key = parseNextKey()
                        val value = readValue(valueType)
                        put(key, value)
                    }
                }
            }
            else -> instantiateViaPrimaryConstructor(kType)
        }
    }

    /**
     * A JsonKey annotation takes precedence: its key is compared with the raw JSON key, otherwise
     * the parameter name is compared with the mapped name. The first match in declaration order is
     * returned, or null.
     */
    private fun findParameter(function: KFunction<*>, jsonKey: String, parameterName: String)=
            function.parameters.firstOrNull {
                val annotation = it.annotations.filterIsInstance<JsonKey>().firstOrNull()
                if (annotation != null) annotation.key == jsonKey
                else it.name == parameterName
            }

    //parse flow
    private fun JsonReader.instantiateViaPrimaryConstructor(kType: KType): Any? {

        // A classifier that is not a class, such as a type parameter, fails here.
        val mClass = kType.classifier as? KClass<*> ?: throw JsonException("can not determinate the class")

        // Only the first JsonConverter annotation is used; without one, cClass and cConstructor
        // stay null and every key goes to the target constructor.
        val converter = mClass.annotations.filterIsInstance<JsonConverter>().firstOrNull()
        val cClass = converter?.converter

        val mConstructor = mClass.primaryConstructor
                ?: throw JsonException("can not get the primary constructor")
        // A var because it is set to null once the converter has been built, so later keys no
        // longer match converter parameters.
        var cConstructor = cClass?.primaryConstructor

        // Either the parser option or the class annotation turns on skipping unknown keys.
        val ignoreVerbose = ignoreVerboseJson || mClass.annotations.any { it is IgnoreVerboseJson }

        val mArgs = HashMap<KParameter, Any?>()
        val cArgs = HashMap<KParameter, Any?>()

        startToParseObject()

        while (hasNextEntry()) {

            val jsonKey = parseNextKey()
            // Without a key mapper, or when it returns null, the JSON key itself is the parameter
            // name.
            val parameterName = keyMapper?.jsonToKotlin(jsonKey) ?: jsonKey

            val mParameter = findParameter(mConstructor, jsonKey, parameterName)
            val cParameter = cConstructor?.let { findParameter(it, jsonKey, parameterName) }

            // A key matching a converter parameter goes to the converter even when the target has
            // a parameter for it too.
            if (cParameter != null) {

                if (cClass == null) throw AssertionError()

                if (cConstructor == null) throw AssertionError()

                //in primary constructor of converter
                val cArg = readValue(cParameter.type)

                // The converter is called only once every one of its parameters, optional ones
                // included, has a value; if one never appears, the converter is never called.
                cArgs[cParameter] = cArg

                // A target parameter of the same type for this key also gets the value directly.
                if (mParameter?.type?.equals(cParameter.type) == true) {
                    mArgs[mParameter] = cArg
                }
                //all of 'converter' parameters are passed
                if (cConstructor.parameters.size == cArgs.size) {

                    //import all of properties of converted data to the member parameter map
                    val convertedData = cConstructor.callBy(cArgs)

                    // Each converter property needs a target parameter of the same name or parsing
                    // fails, and a copied value overwrites any direct argument of that name.
                    for (cProperty in cClass.memberProperties as Collection<KProperty1<Any, *>>) {

                        val mArg = cProperty.get(convertedData)

                        val parameter = mConstructor.parameters.firstOrNull { it.name == cProperty.name }
                                ?: throw JsonException(
                                        "${cProperty.name} is in the converter " +
                                                "but not in the ${mClass.simpleName}")

                        mArgs[parameter] = mArg
                    }

                    //converter is no longer necessary
                    cConstructor = null
                }

            } else if (mParameter == null) {
                // Unknown keys are skipped when verbose JSON is ignored, and rejected otherwise.
                if (ignoreVerbose) {
                    skipAny()
                } else {
                    throw JsonException("not converted: $jsonKey")
                }
            } else {

                // A duplicate key overwrites the earlier argument, since the map is keyed by
                // parameter.
                mArgs[mParameter] = readValue(mParameter.type)

                // With verbose JSON ignored, the object is left via breakOutObject as soon as
                // every parameter has a value, and any remaining entries are not read.
                if (mConstructor.parameters.size == mArgs.size && ignoreVerbose) {
                    breakOutObject()

                    return mConstructor.callBy(mArgs)
                }
            }
        }

        for (mParameter in mConstructor.parameters) {
            if (!mArgs.containsKey(mParameter)) {
                // A missing parameter is allowed only if it is optional and defaults are enabled;
                // e.g. class A(val x: Int, val y: Int = 0) with {"x":1} calls callBy with x alone,
                // so y is 0.
                if (mParameter.isOptional && enableDefaultParameters) continue
                throw JsonException("No JSON element for ${mParameter.name}")
            }
        }

        return mConstructor.callBy(mArgs)
    }
}

/**
 * Only classes without type parameters get a type; List::class, for instance, throws "List has
 * type argument".
 */
fun KClass<*>.createNonParameterizedType(): KType {
    if (typeParameters.isEmpty()) {
        return createType()
    } else {
        val message = when (typeParameters.size) {
            1 -> "${simpleName} has type argument"
            else -> "${simpleName} has type arguments"
        }
        throw IllegalArgumentException(message)
    }
}
