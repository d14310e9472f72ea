// Stand-in for Cloud Firestore, a server that can't be reached here: an in-memory database of
// this process, one per FirebaseApp as the real client's instance. It really stores, queries and
// notifies snapshot listeners; results and listener calls arrive on the main thread.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private final FirebaseApp app;
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Runnable> listeners = new ArrayList<>();
    final Handler main = new Handler(Looper.getMainLooper());

    private FirebaseFirestore(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseFirestore getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        // Only one app's database is kept; another app replaces it and its data.
        if (instance == null || instance.app != app) instance = new FirebaseFirestore(app);
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    Map<String, Map<String, Object>> documents(String collection) {
        Map<String, Map<String, Object>> documents = collections.get(collection);
        if (documents == null) {
            documents = new LinkedHashMap<>();
            collections.put(collection, documents);
        }
        return documents;
    }

    ListenerRegistration addListener(Runnable onChange) {
        listeners.add(onChange);
        onChange.run();
        return () -> listeners.remove(onChange);
    }

    void changed() {
        for (Runnable listener : new ArrayList<>(listeners)) listener.run();
    }
}
