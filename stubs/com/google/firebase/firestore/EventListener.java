// Stand-in for Firestore's snapshot callback (see FirebaseFirestore.java).
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
