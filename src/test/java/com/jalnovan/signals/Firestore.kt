package com.jalnovan.signals

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

/** Empties the in-process Firestore, as a fresh back end would be, so tests don't see each other. */
fun resetFirestore() {
    FirebaseFirestore.getInstance().documents.clear()
    FirebaseFirestore.getInstance().listeners.clear()
}

/** Writes a document as the back office does. */
fun putDoc(collection: String, id: String, vararg fields: Pair<String, Any>) =
    FirebaseFirestore.getInstance().collection(collection).document(id).set(mapOf(*fields), SetOptions.merge())

fun docsOf(collection: String): List<DocumentSnapshot> {
    var docs = emptyList<DocumentSnapshot>()
    FirebaseFirestore.getInstance().collection(collection).addSnapshotListener { snap, _ -> docs = snap!!.documents }.remove()
    return docs
}
