/*
 * JSON form of the immutable model (documents, symbols, effects, lights, brushes), shared by the
 * project, pack and brush formats. A class is written as an object of its primary constructor's
 * properties by name, with "@" naming the subclass where the declared type is sealed; enums by
 * name, lists as arrays, maps as objects. Reading calls the primary constructor: a missing
 * property takes its default, so files of an older model still open, and unknown ones are
 * ignored.
 */
package app.dalririx.format

import app.dalririx.core.json.JsonValue
import java.util.IdentityHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.KType
import kotlin.reflect.full.createType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaGetter

internal object ModelJson {
    /** How one class is written and read, worked out once per class. */
    private class Shape(
        val ctor: KFunction<Any>,
        val params: List<KParameter>,
        val getters: List<java.lang.reflect.Method>,
        /** The name written as "@" when the class is one case of a sealed type. */
        val tag: String?,
    )

    private val shapes = java.util.concurrent.ConcurrentHashMap<KClass<*>, Shape>()

    @Suppress("UNCHECKED_CAST")
    private fun shape(c: KClass<*>): Shape = shapes.getOrPut(c) {
        val ctor = (c.primaryConstructor ?: error("${c.simpleName}: no primary constructor")) as KFunction<Any>
        ctor.isAccessible = true
        val props = c.memberProperties.associateBy { it.name }
        val getters = ctor.parameters.map { p ->
            val g = props[p.name]?.javaGetter ?: error("${c.simpleName}.${p.name}: not a property")
            g.isAccessible = true; g
        }
        Shape(ctor, ctor.parameters, getters, if (c.supertypes.any { (it.classifier as? KClass<*>)?.isSealed == true }) c.simpleName else null)
    }

    /**
     * JSON of [v]. With a [cache], an object already written (the very same instance, so
     * unchanged, as the model is immutable) is taken from [WriteCache.prev] instead of written
     * again; every container object written lands in [WriteCache.next].
     */
    fun encode(v: Any?, cache: AnixFormat.WriteCache? = null): JsonValue = when (v) {
        null -> JsonValue.Null
        is String -> JsonValue.Str(v)
        is Boolean -> JsonValue.Bool(v)
        is Double -> if (v.isFinite()) JsonValue.Num(v) else JsonValue.Str(v.toString())
        is Float -> if (v.isFinite()) JsonValue.Num(v.toDouble()) else JsonValue.Str(v.toString())
        is Number -> JsonValue.Num(v.toDouble())
        is Enum<*> -> JsonValue.Str(v.name)
        is Collection<*> -> JsonValue.Arr(v.map { encode(it, cache) })
        is Map<*, *> -> JsonValue.Obj().apply { for ((k, x) in v) map[(k as? Enum<*>)?.name ?: k.toString()] = encode(x, cache) }
        is IntArray -> JsonValue.Arr(v.map { JsonValue.Num(it.toDouble()) })
        is DoubleArray -> JsonValue.Arr(v.map { encode(it) })
        is FloatArray -> JsonValue.Arr(v.map { encode(it) })
        else -> cache?.let { c -> (c.prev[v] ?: c.next[v])?.also { c.next[v] = it } } ?: encodeObject(v, cache)
    }

    private fun encodeObject(v: Any, cache: AnixFormat.WriteCache?): JsonValue {
        val c = v::class
        if (c.objectInstance != null) return JsonValue.Obj().put("@", c.simpleName)
        val s = shape(c)
        val o = JsonValue.Obj()
        if (s.tag != null) o.put("@", s.tag)
        var container = false
        s.params.forEachIndexed { i, p ->
            val x = s.getters[i].invoke(v)
            if (x is Collection<*> || x is Map<*, *>) container = true
            o.map[p.name!!] = encode(x, cache)
        }
        if (container) cache?.next?.put(v, o)
        return o
    }

    /** Reads a value of class [c] from [j]; throws on JSON that does not fit. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> decode(j: JsonValue, c: KClass<T>): T = decode(j, c.createType(c.typeParameters.map { kotlin.reflect.KTypeProjection.STAR })) as T

    fun decode(j: JsonValue, t: KType): Any? {
        if (j is JsonValue.Null) return if (t.isMarkedNullable) null else error("null for ${t}")
        val c = t.classifier as? KClass<*> ?: error("unsupported type $t")
        fun num() = when (j) {
            is JsonValue.Num -> j.value
            is JsonValue.Str -> j.value.toDouble()
            else -> error("number expected for $t")
        }
        fun arg(i: Int) = t.arguments[i].type ?: error("unsupported type $t")
        return when {
            c == String::class -> (j as JsonValue.Str).value
            c == Boolean::class -> (j as JsonValue.Bool).value
            c == Double::class -> num()
            c == Float::class -> num().toFloat()
            c == Int::class -> num().toInt()
            c == Long::class -> num().toLong()
            c == Short::class -> num().toInt().toShort()
            c == Byte::class -> num().toInt().toByte()
            c.java.isEnum -> c.java.enumConstants.first { (it as Enum<*>).name == (j as JsonValue.Str).value }
            c == IntArray::class -> (j as JsonValue.Arr).list.map { decode(it, Int::class) }.toIntArray()
            c == DoubleArray::class -> (j as JsonValue.Arr).list.map { decode(it, Double::class) }.toDoubleArray()
            c == FloatArray::class -> (j as JsonValue.Arr).list.map { decode(it, Float::class) }.toFloatArray()
            c == Set::class -> (j as JsonValue.Arr).list.map { decode(it, arg(0)) }.toSet()
            c == List::class || c == Collection::class -> (j as JsonValue.Arr).list.map { decode(it, arg(0)) }
            c == Map::class -> (j as JsonValue.Obj).map.entries.associate { (k, x) ->
                decode(JsonValue.Str(k), arg(0)).let { key -> key to decode(x, arg(1)) }
            }
            else -> decodeObject(j as JsonValue.Obj, c)
        }
    }

    private fun decodeObject(o: JsonValue.Obj, declared: KClass<*>): Any {
        val c = if (declared.isSealed || declared.isAbstract) {
            val tag = o.str("@") ?: error("${declared.simpleName}: no type")
            subclass(declared, tag) ?: error("${declared.simpleName}: unknown type $tag")
        } else declared
        c.objectInstance?.let { return it }
        val s = shape(c)
        val args = HashMap<KParameter, Any?>()
        for (p in s.params) {
            val j = o[p.name!!]
            when {
                j != null -> args[p] = decode(j, p.type)
                p.isOptional -> {}
                p.type.isMarkedNullable -> args[p] = null
                else -> error("${c.simpleName}.${p.name} missing")
            }
        }
        return s.ctor.callBy(args)
    }

    private fun subclass(c: KClass<*>, tag: String): KClass<*>? {
        for (s in c.sealedSubclasses) {
            if (s.simpleName == tag) return s
            if (s.isSealed) subclass(s, tag)?.let { return it }
        }
        return null
    }

    /** Every string in the JSON of [v]: the ids an object refers to are among them. */
    fun strings(v: Any?): Set<String> = HashSet<String>().also { collect(encode(v), it) }

    private fun collect(j: JsonValue, into: MutableSet<String>) {
        when (j) {
            is JsonValue.Str -> into += j.value
            is JsonValue.Arr -> j.list.forEach { collect(it, into) }
            is JsonValue.Obj -> j.map.values.forEach { collect(it, into) }
            else -> {}
        }
    }

    /** A fresh identity map, for [AnixFormat.WriteCache]. */
    fun identityMap() = IdentityHashMap<Any, JsonValue>()
}
