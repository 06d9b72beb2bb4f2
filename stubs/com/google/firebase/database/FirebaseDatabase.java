// Stand-in for the Firebase Realtime Database client, which no registry here serves. It has only
// the members that the app calls; each write is logged under the tag FirebaseDatabase.
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }
}
