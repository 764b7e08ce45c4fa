/*
 * Decides at launch whether a login is needed: when the "PelroTia" preferences hold both "token"
 * and "company" it starts Dashboard and closes itself, otherwise it shows the token form. The
 * button hands the trimmed field to login, which reads company.json from the Firebase database
 * named by the token with a Volley GET. A body that parses as an object with "companyid" stores
 * the token and that object, shows a welcome toast and moves on to Dashboard. Any other body, or a
 * failed request, stores nothing, shows a failure toast and leaves the form open for another try.
 */
package com.pelrotia.ui.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pelrotia.Dashboard;
import com.pelrotia.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher. With a stored token and company it goes straight to Dashboard; otherwise it asks for
 * the token, reads company.json from that token's Firebase host and stores both.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Set only on the path that shows the form, so login must not run before setContentView has
     * happened.
     */
    EditText tokenField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = getSharedPreferences("PelroTia", MODE_PRIVATE);
        // Both keys are needed; a stored token without a company still shows the form.
        if (sharedPref.getString("token", null) != null && sharedPref.getString("company", null) != null) {
            startActivity(new Intent(this, Dashboard.class));
            // finish takes this screen off the back stack, and the return skips inflating a form
            // that would never be seen.
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        tokenField = findViewById(R.id.token);
        Button login = findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming keeps stray spaces out of the host name, and a field of only spaces
                // becomes empty and is refused.
                login(tokenField.getText().toString().trim());
            }
        });
    }

    /**
     * An empty token is refused on the field. Otherwise the company is read from
     * <token>.firebaseio.com/company.json; a body that is not an object with "companyid" (an
     * unknown database answers "null") stores nothing.
     */
    void login(final String token) {
        if (token.equals("")) {
            tokenField.setError("Enter the token");
            return;
        }
        RequestQueue queue = Volley.newRequestQueue(this);
        // The token becomes the database's subdomain, so the token itself chooses which database
        // is read.
        String url = "https://" + token + ".firebaseio.com/company.json";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.w("Response", response);
                        try {
                            JSONObject company = new JSONObject(response);
                            // The value is discarded; the call is there to throw JSONException
                            // when "companyid" is missing, which sends the body to the failure
                            // toast.
                            company.getString("companyid");
                            SharedPreferences sharedPref = getSharedPreferences("PelroTia", MODE_PRIVATE);
                            // commit writes synchronously, so both values are saved before
                            // Dashboard starts and reads them.
                            sharedPref.edit().putString("token", token).putString("company", company.toString()).commit();
                            // optString gives an empty name rather than throwing when
                            // "companyname" is absent.
                            showWelcome(new LoggedInUserView(company.optString("companyname")));
                            startActivity(new Intent(LoginActivity.this, Dashboard.class));
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showFailure("No company found for this token");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Error", error.toString());
                // Network failures and error statuses arrive here; nothing is stored.
                showFailure("Login failed: " + error);
            }
        });
        queue.add(stringRequest);
    }

    private void showWelcome(LoggedInUserView model) {
        Toast.makeText(getApplicationContext(), "Welcome " + model.getDisplayName(), Toast.LENGTH_LONG).show();
    }

    private void showFailure(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
