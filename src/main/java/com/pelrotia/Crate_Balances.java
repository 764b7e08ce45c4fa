/*
 * Lists each crate-balance record of the current company and lets the user search it. onCreate
 * sends a REST GET for the company's crates node and starts watching the search field. When the
 * response arrives, every child object goes into companies, which backs a CrateBalanceAdapter in
 * the RecyclerView. Each edit to the search field rebuilds a filtered list from companies and
 * passes it to the adapter, and closeSearch hides the field and restores the full list. Logout
 * removes the stored company and token and returns to the login screen.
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
import com.pelrotia.adapters.CrateBalanceAdapter;
import com.pelrotia.ui.login.LoginActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Crate_Balances extends AppCompatActivity {

    /**
     * allList is set to the same list object as companies, so both hold the full result; filter
     * builds a new list and never changes this one.
     */
    ArrayList<JSONObject> companies, allList;
    CrateBalanceAdapter adapter;
    EditText searchBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crate__balances);
        getSupportActionBar().setTitle("Crate Balances");

        SharedPreferences sharedPref = getSharedPreferences("PelroTia", MODE_PRIVATE);
        sharedPref.getString("crates", null);

        // Asynchronous. companies and adapter stay null until the response arrives, and filter and
        // closeSearch leave the list alone until then.
        try {
            getCrates();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        searchBar = findViewById(R.id.search_bar);
        // Filtering runs after every edit, including clearing the text. An empty string is
        // contained in every field, so clearing the box shows all rows again.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id){
            case R.id.search:
                // The search bar is hidden until this menu item shows it; requestFocus puts the
                // cursor in it.
                searchBar.setVisibility(View.VISIBLE);
                searchBar.requestFocus();
                break;
            case R.id.logout:
                // company and token are the keys the other screens read to build their Firebase
                // URLs, so removing them signs the user out.
                SharedPreferences preferences = getSharedPreferences("PelroTia", MODE_PRIVATE);
                preferences.edit().remove("company").commit();
                preferences.edit().remove("token").commit();
                Intent intent = new Intent(this, LoginActivity.class);
                // CLEAR_TOP plus finish takes this screen off the back stack, so Back from the
                // login screen does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    void getCrates() throws JSONException {
        RequestQueue queue = Volley.newRequestQueue(this);
        SharedPreferences sharedPref = getSharedPreferences("PelroTia", MODE_PRIVATE);
        String token = sharedPref.getString("token", null);
        String company = sharedPref.getString("company", null);
        JSONObject c = new JSONObject(company);
        // Same URL scheme as the other screens: the token is the Firebase subdomain, and the
        // ".json" suffix asks the REST API for the crates node as JSON.
        String url = "https://"+token+".firebaseio.com/"+c.getString("companyid")+"/crates.json";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.w("Response", response);

                        try {
                            JSONObject data = new JSONObject(response);
                            Iterator<String> comps = data.keys();
                            companies = new ArrayList<>();
                            while(comps.hasNext()){
                                String comp = comps.next();
                                JSONObject c = data.getJSONObject(comp);
                                // Each child object is kept whole; the adapter and filter read
                                // accountname, mob1, mob2, area and details from it.
                                companies.add(c);
                            }

                            allList = companies;
                            adapter = new CrateBalanceAdapter(Crate_Balances.this, companies);
                            RecyclerView list = findViewById(R.id.crate_list);
                            list.setLayoutManager(new LinearLayoutManager(Crate_Balances.this));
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
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Every field except the phone is lower-cased before comparison, so the match ignores case.
     * The phone text joins mob1 and mob2 as "mob1 - mob2" when mob2 is non-empty: with mob1 "123"
     * and mob2 "456" it becomes "123 - 456", so a search for "3 - 4" matches. A record missing any
     * of these keys throws out of the loop, and the displayed list is left unchanged.
     */
    void filter(String text) throws JSONException {
        if (adapter == null) {
            return;
        }
        List<JSONObject> temp = new ArrayList<>();
        for(JSONObject d: companies){
            String name = d.getString("accountname").toLowerCase();
            String mob = d.getString("mob1");
            String mob2 = d.getString("mob2");
            if(!mob2.equals("")){
                mob += " - "+mob2;
            }
            String area = d.getString("area").toLowerCase();
            String balance = d.getString("details").toLowerCase();
            //if the existing elements contains the search input
            if(name.contains(text.toLowerCase()) || mob.contains(text.toLowerCase()) || area.contains(text.toLowerCase())  || balance.contains(text.toLowerCase())){
                //adding the element to filtered list
                temp.add(d);
            }
        }

        //calling a method of the adapter class and passing the filtered list
        adapter.updateList(temp);
    }

    /**
     * Only hides the bar; the typed text stays, and the adapter goes back to the full list.
     */
    public void closeSearch(View view) {
        searchBar.setVisibility(View.GONE);
        if (adapter != null) {
            adapter.updateList(allList);
        }
    }
}
