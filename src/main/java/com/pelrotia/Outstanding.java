/*
 * Lists the company's outstanding balances with a search filter, working the same way as the
 * accounts list. onCreate queues a Volley GET for outstanding.json under the stored company, and
 * the response listener collects each top-level value into an OutstandingAdapter shown in a
 * RecyclerView. The search menu item reveals a field whose edits run filter, which also matches
 * area and amount. closeSearch hides the field and puts the full list back. The logout item clears
 * the stored session and opens the login screen.
 */
package com.pelrotia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pelrotia.adapters.OutstandingAdapter;
import com.pelrotia.ui.login.LoginActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Outstanding extends AppCompatActivity {

    /**
     * Null until the first response is parsed. filter and closeSearch check it before touching the
     * list.
     */
    OutstandingAdapter adapter;

    ArrayList<JSONObject> companies;
    /**
     * Set to the same list object as companies, not a copy. closeSearch hands it back to undo a
     * filter.
     */
    ArrayList<JSONObject> allList;


    EditText searchBar;

    String outstanding;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outstanding);
        getSupportActionBar().setTitle("Outstanding");

        try {
            getOutstandingJSON();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        searchBar = findViewById(R.id.search_bar);
        // Each completed edit runs filter with the whole field text. A JSONException from a
        // malformed entry is only logged.
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    filter(s.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });

    }
    /**
     * Builds the outstanding.json URL from the stored token and companyid and queues an
     * asynchronous GET. A malformed or incomplete stored company throws before any request, and a
     * failed request is only logged.
     */
    void getOutstandingJSON () throws JSONException {
        // Instantiate the RequestQueue.

        RequestQueue queue = Volley.newRequestQueue(this);

        SharedPreferences sharedPref = getSharedPreferences("PelroTia", MODE_PRIVATE);
        String token = sharedPref.getString("token", null);
        String company = sharedPref.getString("company", null);
        JSONObject c = new JSONObject(company);

        String url = "https://" + token + ".firebaseio.com/" + c.getString("companyid") + "/outstanding.json";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.w("Response", response);
                        try {
                            JSONObject data = new JSONObject(response);
                            Iterator<String> comps = data.keys();
                            companies = new ArrayList<>();
                            while (comps.hasNext()){
                                String comp = comps.next();
                                // Every top-level value must be an object. One that is not fails
                                // the whole parse, and no list is shown.
                                JSONObject c = data.getJSONObject(comp);
                                companies.add(c);
                            }
                            allList = companies;

                            // adapter and companies stay null until this runs, so filter and
                            // closeSearch leave the list alone until a response is complete.
                            adapter = new OutstandingAdapter(Outstanding.this, companies);
                            RecyclerView list = findViewById(R.id.outstanding_list);
                            list.setLayoutManager(new LinearLayoutManager(Outstanding.this));
                            list.setAdapter(adapter);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Error", error.toString());
            }
        });
        queue.add(stringRequest);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            // Search only reveals and focuses the field. Filtering starts with the first edit.
            case R.id.search:
                searchBar.setVisibility(View.VISIBLE);
                searchBar.requestFocus();

                break;
            case R.id.logout:
                SharedPreferences sharedPref = getSharedPreferences("PelroTia", MODE_PRIVATE);
                // Removing token and company ends the session, since every request here builds its
                // URL from them.
                sharedPref.edit().remove("company").commit();
                sharedPref.edit().remove("token").commit();
                Intent intent = new Intent(Outstanding.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hiding the field leaves its text in place. Only allList restores the unfiltered rows.
     */
    public void closeSearch(View view) {
        searchBar.setVisibility(View.GONE);
        if (adapter != null) {
            adapter.updateList(allList);
        }
    }


    /**
     * Keeps the entries whose lowercased name, phone text, area or amount contains the lowercased
     * query. Empty text keeps all. mob1 is lowercased, but mob2 is appended as is after " - " when
     * not empty. Amount is matched as text, so "50" matches "1,250.00" as well as "50". A missing
     * accountname, mob1, mob2, area or amt throws JSONException, and the list stays unchanged.
     */
    void filter(String text) throws JSONException {
        if (adapter == null) {
            return;
        }
        List<JSONObject> temp = new ArrayList();
        for (JSONObject d : companies) {
            String name = d.getString("accountname").toLowerCase();
            String mob = d.getString("mob1").toLowerCase();
            if (!d.getString("mob2").equals("")){
                mob = mob +" - "+ d.getString("mob2");
            }
            String area = d.getString("area").toLowerCase();
            String amt = d.getString("amt").toLowerCase();
            if (name.contains(text.toLowerCase()) || mob.contains(text.toLowerCase()) || area.contains(text.toLowerCase() )|| amt.contains(text.toLowerCase())) {
                temp.add(d);
            }
        }
        // The adapter gets a fresh list, so companies and allList keep every entry.
        adapter.updateList(temp);
    }

}
