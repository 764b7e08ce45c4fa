/*
 * Stand-in for the Firebase Realtime Database SDK (com.google.firebase:firebase-database is not
 * served here). Only the members the app calls. It writes over the database's REST API to the URL
 * in the system property "firebase.database.url", which the real SDK takes from the app's
 * Firebase config.
 */
package com.google.firebase.database;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final String url;

    private FirebaseDatabase(String url) {
        this.url = url;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase(System.getProperty("firebase.database.url"));
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(url, path, false);
    }
}
