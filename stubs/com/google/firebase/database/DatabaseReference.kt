// Stand-in for Firebase Realtime Database's DatabaseReference (com.google.firebase:firebase-database):
// a path into the in-memory tree of FirebaseDatabase.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>,
) {
    /** Replaces the node with [value] mapped through Gson; null removes it. */
    fun setValue(value: Any?): Task<Void> {
        if (path in database.denied) return Tasks.forException(Exception("Permission denied"))
        val node = value?.let { FirebaseDatabase.fromJson(FirebaseDatabase.gson.toJsonTree(it)) }
        database.write(path, node)
        return Tasks.forResult(null)
    }

    fun removeValue(): Task<Void> = setValue(null)

    fun get(): Task<DataSnapshot> = Tasks.forResult(DataSnapshot(path.lastOrNull(), database.read(path)))
}
