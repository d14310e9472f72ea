// Stand-in for Firestore's listener handle (see FirebaseFirestore.java).
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
