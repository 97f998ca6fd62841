// Stand-in for Firebase Realtime Database's DataSnapshot (com.google.firebase:firebase-database):
// a copy of one node of the in-memory tree, read back into classes through Gson.
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, private val node: Any?) {

    val children: Iterable<DataSnapshot>
        get() = (node as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k as String, v) }.orEmpty()

    fun <T> getValue(valueType: Class<T>): T? =
        FirebaseDatabase.toJson(node)?.let { FirebaseDatabase.gson.fromJson(it, valueType) }
}
