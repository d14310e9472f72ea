// Stand-in for a Firestore collection (see FirebaseFirestore.java).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String collection) {
        super(db, collection, null, null);
    }

    public Task<DocumentReference> add(Map<String, Object> data) {
        // Gives 20 lowercase hex characters, whereas Firestore's automatic IDs mix upper- and
        // lowercase letters and digits.
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        db.documents(collection).put(id, new HashMap<>(data));
        db.changed();
        return Tasks.forResult(document(id));
    }

    public DocumentReference document(String id) {
        return new DocumentReference(db, collection, id);
    }
}
