// Stand-in for one document of a Firestore query result (see FirebaseFirestore.java).
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    QueryDocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public Object get(String field) {
        return data.get(field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) data.get(field);
    }
}
