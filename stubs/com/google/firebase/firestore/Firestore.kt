// Stand-in for the Cloud Firestore client, which no registry here serves: one in-process store
// with only the members the app calls. Documents live in memory; queries are evaluated over them
// on every write and listeners hear each change of their result.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

class FirebaseFirestore private constructor() {

    /** Document fields by collection path, then by document id. */
    internal val documents = HashMap<String, HashMap<String, HashMap<String, Any?>>>()
    internal val listeners = ArrayList<() -> Unit>()

    fun collection(path: String) = CollectionReference(this, path)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

class SetOptions private constructor() {
    companion object {
        /** Only merge is offered: a write keeps the fields it doesn't name. */
        @JvmStatic
        fun merge() = SetOptions()
    }
}

class FieldValue private constructor() {
    companion object {
        /** Stored as the time of the write that carries it. */
        @JvmStatic
        fun serverTimestamp() = FieldValue()
    }
}

class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>) {
    fun getString(field: String) = data[field] as String?
    fun getTimestamp(field: String) = data[field] as Timestamp?
    override fun equals(other: Any?) = other is DocumentSnapshot && other.id == id && other.data == data
    override fun hashCode() = id.hashCode()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty get() = documents.isEmpty()
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val orderField: String? = null,
    private val direction: Direction = Direction.ASCENDING,
    private val limit: Long = Long.MAX_VALUE,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun orderBy(field: String, direction: Direction) = Query(firestore, path, field, direction, limit)

    fun limit(limit: Long) = Query(firestore, path, orderField, direction, limit)

    /** Hears the current result at once, then every result that differs from the last one. */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration {
        var last: List<DocumentSnapshot>? = null
        val check = {
            val now = result()
            if (now != last) {
                last = now
                listener.onEvent(QuerySnapshot(now), null)
            }
        }
        firestore.listeners.add(check)
        check()
        return object : ListenerRegistration {
            override fun remove() { firestore.listeners.remove(check) }
        }
    }

    /** Without orderBy, documents come by id; with it, those lacking the field are left out. */
    @Suppress("UNCHECKED_CAST")
    private fun result(): List<DocumentSnapshot> {
        var docs = firestore.documents[path].orEmpty().entries.sortedBy { it.key }
        if (orderField != null) {
            docs = docs.filter { it.value[orderField] != null }
                .sortedWith { a, b -> (a.value[orderField] as Comparable<Any>).compareTo(b.value[orderField]!!) }
            if (direction == Direction.DESCENDING) docs = docs.reversed()
        }
        return docs.take(minOf(limit, Int.MAX_VALUE.toLong()).toInt())
            .map { DocumentSnapshot(it.key, HashMap(it.value)) }
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path) {

    fun document(id: String) = DocumentReference(firestore, path, id)
}

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String,
    private val id: String,
) {
    /** Merges [data] into the document, creating it if needed, and tells the listeners. */
    fun set(data: Map<String, Any?>, options: SetOptions) {
        val now = Timestamp.now()
        val fields = firestore.documents.getOrPut(path) { HashMap() }.getOrPut(id) { HashMap() }
        for ((key, value) in data) fields[key] = if (value is FieldValue) now else value
        firestore.listeners.toList().forEach { it() }
    }
}
