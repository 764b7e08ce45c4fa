/*
 * Lists the bills of the saved company and opens one in Bill on request. onCreate sends a GET for
 * bills.json, and the response fills companies and allList with each bill object and installs a
 * BillsListAdapter. The search bar then narrows the shown list by name on each edit, and
 * closeSearch hides the bar and restores the full list. Logout clears the saved login and returns
 * to LoginActivity.
 */
package com.pelrotia;

import android.content.Context;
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
import com.pelrotia.adapters.BillsListAdapter;
import com.pelrotia.ui.login.LoginActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillsList extends AppCompatActivity{

    /**
     * The bill objects from the response; filter searches this full list each time, not the subset
     * currently shown.
     */
    ArrayList<JSONObject> companies;
    BillsListAdapter adapter;
    String b;
    EditText searchBar;
    /**
     * The same list object as companies, handed back to the adapter when search closes.
     */
    ArrayList<JSONObject> allList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crate_ledger_list);
        getSupportActionBar().setTitle("Bills");

        try {
            // The request is asynchronous, so companies, allList and adapter are set only when the
            // response arrives; until then filter and closeSearch leave the list alone.
            getBillsJSON();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        searchBar = findViewById(R.id.search_bar);
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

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
     * Hands the bill to Bill as its JSON text under the key bill, which Bill.onCreate parses.
     */
    public void ShowLedger(JSONObject account){
        Intent intent = new Intent(this, Bill.class);
        intent.putExtra("bill",account.toString());
        startActivity(intent);
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.logout){
            SharedPreferences sharedPref = getSharedPreferences("PelroTia", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove("company").commit();
            editor.remove("token").commit();

            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            finish();
        }
        // The search item only shows and focuses the bar; filtering happens as its text changes.
        if (id == R.id.search){
            searchBar.setVisibility(View.VISIBLE);
            searchBar.requestFocus();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hiding the bar does not clear its text, but the adapter gets the full list back.
     */
    public void closeSearch(View view) {
        searchBar.setVisibility(View.GONE);
        if (adapter != null) {
            adapter.updateList(allList);
        }
    }
    /**
     * Case-insensitive substring match on each bill's name, so text ab keeps Abbott and Kabir, and
     * an empty text keeps every bill. A bill without a name makes getString throw,
     * afterTextChanged logs it, and the shown list stays unchanged.
     */
    void filter(String text) throws JSONException {
        if (adapter == null) {
            return;
        }
        List<JSONObject> temp = new ArrayList<>();
        for (JSONObject d: companies) {
            String name = d.getString("name").toLowerCase();
            if (name.contains(text.toLowerCase())){
                temp.add(d);
            }
        }
        adapter.updateList(temp);
    }

    void getBillsJSON() throws JSONException {
        RequestQueue queue = Volley.newRequestQueue(this);

        SharedPreferences sharedPref = getSharedPreferences("PelroTia", Context.MODE_PRIVATE);
        String token = sharedPref.getString("token", null);
        String company = sharedPref.getString("company", null);
        // company must be JSON text with a companyid field; otherwise this throws before any
        // request is sent and onCreate logs it.
        JSONObject c = new JSONObject(company);

        final String url = "https://"+token+".firebaseio.com/"+c.getString("companyid")+"/bills.json";

        // Request a string response
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.w("Response", response);
                        try {
                            // The body must be a JSON object whose values are all objects; any
                            // other value makes getJSONObject throw, the exception is logged and
                            // no adapter is installed.
                            JSONObject bills = new JSONObject(response);
                            Iterator<String> comps = bills.keys();

                            companies = new ArrayList<>();
                            while (comps.hasNext()){
                                String comp = comps.next();
                                JSONObject c = bills.getJSONObject(comp);
                                companies.add(c);
                            }
                            allList = companies;

                            // Once adapter is non-null, filter and closeSearch start acting on the
                            // list.
                            adapter = new BillsListAdapter(BillsList.this,companies);
                            RecyclerView list = findViewById(R.id.ledger_list);
                            list.setLayoutManager(new LinearLayoutManager(BillsList.this));
                            list.setAdapter(adapter);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged; the list stays empty and search stays inactive.
                Log.e("Error", error.toString());
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);

    }
}
