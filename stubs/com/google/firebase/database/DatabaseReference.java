// Stand-in for Firebase's DatabaseReference (see FirebaseDatabase): a path in the database, whose
// writes are logged with their full path and value.
package com.google.firebase.database;

import android.util.Log;

public class DatabaseReference {

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(path + "/" + name);
    }

    public void setValue(Object value) {
        Log.i("FirebaseDatabase", path + " = " + value);
    }
}
