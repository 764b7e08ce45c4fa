/*
 * Lists the company's accounts and lets the user filter them and open one. onCreate queues a
 * Volley GET for accounts.json, built from the token and company saved at login, and the response
 * listener turns each top-level value into a row of a LedgerAdapter. The search menu item reveals
 * a text field, and every edit to it runs filter over the fetched list. closeSearch hides the
 * field and restores the full list. ShowLedger starts Ledger with the chosen account as JSON text.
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
import com.pelrotia.adapters.LedgerAdapter;
import com.pelrotia.ui.login.LoginActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Ledger_List extends AppCompatActivity {

    /**
     * Null until the first response is parsed. filter and closeSearch check it before touching the
     * list.
     */
    LedgerAdapter adapter;

    ArrayList<JSONObject> companies;
    /**
     * Set to the same list object as companies, not a copy. closeSearch hands it back to the
     * adapter to undo a filter.
     */
    ArrayList<JSONObject> allList;


    EditText searchBar;

    String accounts;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ledger__list);
        getSupportActionBar().setTitle("Accounts");


        SharedPreferences sharedPref = getSharedPreferences("PelroTia", MODE_PRIVATE);
        try {
            getLedgerJSON();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        searchBar = findViewById(R.id.search_bar);
        // Filtering runs in afterTextChanged, once the field's text holds the change. The other
        // two callbacks are left empty.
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
     * Passes the account as JSON text under "account", the key Ledger.onCreate reads. Ledger then
     * uses its accountid and accountname.
     */
    public void ShowLedger(JSONObject account){
        Intent intent = new Intent(Ledger_List.this, Ledger.class);
        intent.putExtra("account", account.toString());
        startActivity(intent);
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
                // Clears the session the same way as Ledger's logout item before returning to the
                // login screen.
                SharedPreferences sharedPref = getSharedPreferences("PelroTia", MODE_PRIVATE);
                sharedPref.edit().remove("company").commit();
                sharedPref.edit().remove("token").commit();
                Intent intent = new Intent(Ledger_List.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Keeps the accounts whose lowercased name or phone text contains the lowercased query. An
     * empty query keeps all, since every string contains "". The phone text is mob1, plus " - "
     * and mob2 when mob2 is not empty: with "98765" and "12345" the query "5 - 1" matches. A
     * missing accountname, mob1 or mob2 throws JSONException, and the list stays as it was.
     */
    void filter(String text) throws JSONException {
        if (adapter == null) {
            return;
        }
        List<JSONObject> temp = new ArrayList();
        for (JSONObject d : companies) {
            String name = d.getString("accountname").toLowerCase();
            String mob = d.getString("mob1");
            if (!d.getString("mob2").equals("")){
                mob = mob +" - "+ d.getString("mob2");
            }
            if (name.contains(text.toLowerCase()) || mob.contains(text.toLowerCase())) {
                temp.add(d);
            }
        }
        // The adapter gets a new list each time, so companies itself is never reduced.
        adapter.updateList(temp);
    }


    /**
     * Hiding the field does not clear its text. The full list comes back only through allList.
     */
    public void closeSearch(View view) {
        searchBar.setVisibility(View.GONE);
        if (adapter != null) {
            adapter.updateList(allList);
        }
    }


    void getLedgerJSON () throws JSONException {
        // Instantiate the RequestQueue.

        RequestQueue queue = Volley.newRequestQueue(this);

        SharedPreferences sharedPref = getSharedPreferences("PelroTia", MODE_PRIVATE);
        String token = sharedPref.getString("token", null);
        String company = sharedPref.getString("company", null);
        JSONObject c = new JSONObject(company);

        // Uses the same host and company path as the ledger request but reads accounts.json. The
        // response is one object whose values are the accounts.
        String url = "https://" + token + ".firebaseio.com/" + c.getString("companyid") + "/accounts.json";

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
                                // Keys are dropped and only each value is kept. Every value must
                                // be an object, or the whole parse fails and no list is shown.
                                JSONObject c = data.getJSONObject(comp);
                                companies.add(c);
                            }
                            allList = companies;

                            // adapter and companies stay null until this runs, so filter and
                            // closeSearch leave the list alone until a response is complete.
                            adapter = new LedgerAdapter(Ledger_List.this, companies);
                            RecyclerView list = findViewById(R.id.ledger_list);
                            list.setLayoutManager(new LinearLayoutManager(Ledger_List.this));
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

}
