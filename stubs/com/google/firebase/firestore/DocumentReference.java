// Stand-in for a Firestore document (see FirebaseFirestore.java).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore db, String collection, String id) {
        this.db = db;
        this.collection = collection;
        this.id = id;
    }

    /** Writes the given fields; with SetOptions.merge() the document's other fields stay. */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        Map<String, Map<String, Object>> documents = db.documents(collection);
        Map<String, Object> document = documents.get(id);
        if (document == null) {
            document = new HashMap<>();
            documents.put(id, document);
        }
        // The merge is shallow: a nested map replaces the stored one whole, whereas Firestore's
        // merge keeps nested fields that are not named.
        document.putAll(data);
        db.changed();
        return Tasks.forResult(null);
    }
}
