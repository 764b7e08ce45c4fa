/*
 * Stand-in for the Firebase Realtime Database SDK's DatabaseReference: child(), push() and
 * setValue() only. A pushed reference's setValue POSTs the object's public fields as a JSON
 * object to <database url>/<path>.json, where the database stores it under a new unique key, as
 * the REST API does. The write is made before setValue returns.
 */
package com.google.firebase.database;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseReference {

    private final String url;
    private final String path;
    private final boolean pushed;

    DatabaseReference(String url, String path, boolean pushed) {
        this.url = url;
        this.path = path;
        this.pushed = pushed;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(url, path + "/" + name, pushed);
    }

    /** A child under a new unique key, which the database gives when the value is written. */
    public DatabaseReference push() {
        return new DatabaseReference(url, path, true);
    }

    public void setValue(Object value) {
        if (!pushed) {
            throw new UnsupportedOperationException("only push().setValue() is stood in");
        }
        try {
            JSONObject json = new JSONObject();
            for (Field field : value.getClass().getFields()) {
                json.put(field.getName(), field.get(value));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + path + ".json").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("FirebaseDatabase", "write to " + path + " refused: HTTP " + connection.getResponseCode());
            }
            connection.disconnect();
        } catch (IOException | JSONException | IllegalAccessException e) {
            // As with the real SDK, a failed write does not reach the caller.
            Log.e("FirebaseDatabase", "write to " + path + " failed", e);
        }
    }
}
