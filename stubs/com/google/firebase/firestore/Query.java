// Stand-in for a Firestore query (see FirebaseFirestore.java): one equality filter, or none.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseFirestore db;
    final String collection;
    private final String field;
    private final Object value;

    Query(FirebaseFirestore db, String collection, String field, Object value) {
        this.db = db;
        this.collection = collection;
        this.field = field;
        this.value = value;
    }

    public Query whereEqualTo(String field, Object value) {
        // Replaces any earlier filter, whereas Firestore adds the new filter to the earlier ones.
        return new Query(db, collection, field, value);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(run());
    }

    /** Calls the listener with the current result at once, then after each write that changes it, until removed. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        QuerySnapshot[] last = {null};
        return db.addListener(() -> {
            QuerySnapshot now = run();
            if (!now.equals(last[0])) {
                last[0] = now;
                db.main.post(() -> listener.onEvent(now, null));
            }
        });
    }

    private QuerySnapshot run() {
        Map<String, Map<String, Object>> matches = new LinkedHashMap<>();
        // Results keep insertion order, whereas Firestore orders a query without orderBy by
        // document ID.
        for (Map.Entry<String, Map<String, Object>> document : db.documents(collection).entrySet()) {
            if (field == null || Objects.equals(document.getValue().get(field), value)) {
                matches.put(document.getKey(), new HashMap<>(document.getValue()));
            }
        }
        return new QuerySnapshot(matches);
    }
}
