// Stand-in for Firestore's error type (see FirebaseFirestore.java); the in-memory database raises none.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
}
