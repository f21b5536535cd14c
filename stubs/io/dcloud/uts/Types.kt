// Stand-in for the host app's runtime (io.dcloud.uts): the script types and functions that the
// plug-ins use, with JavaScript's meaning.
package io.dcloud.uts

import com.alibaba.fastjson.serializer.SerializerFeature

open class UTSJSONObject : LinkedHashMap<String, Any?>() {
    operator fun set(key: String, value: Any?) {
        put(key, value)
    }
}

open class UTSArray<T>() : ArrayList<T>() {
    constructor(items: Collection<T>) : this() {
        addAll(items)
    }

    val length: Number
        get() = size

    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }

    operator fun get(index: Number): T = get(index.toInt())
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray(items.asList())

// A Map built from [key, value] pairs.
@Suppress("UNCHECKED_CAST")
open class Map<K, V>(entries: UTSArray<out UTSArray<*>>) : LinkedHashMap<K, V>() {
    init {
        for (entry in entries) put(entry[0] as K, entry[1] as V)
    }
}

object JSON {
    fun stringify(value: Any?): String =
        com.alibaba.fastjson.JSON.toJSONString(value, SerializerFeature.WriteMapNullValue)
}

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}

fun String.split(separator: String): UTSArray<String> = UTSArray(splitToSequence(separator).toList())

fun String.toLowerCase(): String = lowercase()

// Numbers as JavaScript prints them: a whole number without ".0".
fun Any?.toString(radix: Number): String = when {
    // A fractional number ignores radix and prints in base ten, though JavaScript gives "2.8" for
    // (2.5).toString(16).
    this is Number && toDouble() == Math.floor(toDouble()) && !toDouble().isInfinite() ->
        java.lang.Long.toString(toLong(), radix.toInt())
    else -> toString()
}

fun Any?.toString_number_nullable(radix: Number): String = toString(radix)

/**
 * Whole numbers subtract as Long and wrap on overflow, where JavaScript would give a double.
 */
operator fun Number.minus(other: Number): Number =
    if (this is Double || this is Float || other is Double || other is Float) toDouble() - other.toDouble()
    else toLong() - other.toLong()
