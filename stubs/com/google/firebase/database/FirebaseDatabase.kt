// Stand-in for Firebase Realtime Database's FirebaseDatabase (com.google.firebase:firebase-database):
// one in-memory JSON-like tree for the whole process. Nodes are sorted maps keyed by child name;
// leaves are String, Long, Double or Boolean. Writes apply at once and their Task completes with
// success, unless denyWrites named the path; objects are mapped to the tree through Gson (null
// fields are not stored, and a node left empty disappears, as in the real database).
package com.google.firebase.database

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.ToNumberPolicy
import java.util.TreeMap

class FirebaseDatabase private constructor() {

    private val root = TreeMap<String, Any>()

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, segments(path))

    // Paths whose writes are refused, as under a security rule that denies them.
    internal val denied = mutableSetOf<List<String>>()

    fun denyWrites(path: String) { denied += segments(path) }

    internal fun write(path: List<String>, value: Any?) = synchronized(root) {
        require(path.isNotEmpty()) { "the root cannot be written" }
        // Walks down, creating the missing nodes, then prunes the nodes the write left empty.
        val trail = mutableListOf<TreeMap<String, Any>>(root)
        for (name in path.dropLast(1)) {
            val node = trail.last()
            @Suppress("UNCHECKED_CAST")
            val child = node[name] as? TreeMap<String, Any> ?: TreeMap<String, Any>().also { node[name] = it }
            trail.add(child)
        }
        if (value == null) trail.last().remove(path.last()) else trail.last()[path.last()] = value
        for (i in trail.lastIndex downTo 1) {
            if (trail[i].isEmpty()) trail[i - 1].remove(path[i - 1])
        }
    }

    internal fun read(path: List<String>): Any? = synchronized(root) {
        var node: Any? = root
        for (name in path) node = (node as? Map<*, *>)?.get(name)
        toJson(node)?.let(::fromJson)
    }

    companion object {
        private val instance = FirebaseDatabase()

        internal val gson: Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance

        private fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }

        /** Maps a JSON tree to the database's node form; empty objects and nulls become null. */
        internal fun fromJson(element: JsonElement): Any? = when {
            element.isJsonObject -> TreeMap<String, Any>().apply {
                element.asJsonObject.entrySet().forEach { (k, v) -> fromJson(v)?.let { put(k, it) } }
            }.takeIf { it.isNotEmpty() }
            // Lists are stored as nodes keyed "0", "1", ...
            element.isJsonArray -> fromJson(JsonObject().apply {
                element.asJsonArray.forEachIndexed { i, v -> add(i.toString(), v) }
            })
            element.isJsonPrimitive -> element.asJsonPrimitive.let { p ->
                when {
                    p.isBoolean -> p.asBoolean
                    p.isNumber -> p.asBigDecimal.let { n ->
                        if (n.stripTrailingZeros().scale() <= 0) n.toLong() else n.toDouble()
                    }
                    else -> p.asString
                }
            }
            else -> null
        }

        internal fun toJson(node: Any?): JsonElement? = when (node) {
            null -> null
            is Map<*, *> -> JsonObject().apply { node.forEach { (k, v) -> add(k as String, toJson(v)) } }
            is Boolean -> JsonPrimitive(node)
            is Number -> JsonPrimitive(node)
            else -> JsonPrimitive(node.toString())
        }
    }
}
