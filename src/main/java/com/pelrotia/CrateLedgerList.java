/*
 * Lists the accounts that have crate ledgers for the logged-in company and lets the user filter
 * them and open one. onCreate makes a Volley GET for the company's crates node and turns each
 * child object into one list row. The search menu item shows a text field, and each edit to it
 * re-filters by name, mobile or area. closeSearch hides the field and restores the full list.
 * ShowLedger opens CrateLedger with the chosen account as JSON.
 */
package com.pelrotia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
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

public class CrateLedgerList extends AppCompatActivity {

    /**
     * Filled from the reply; filter always searches this full list, not the list currently shown.
     */
    ArrayList<JSONObject> companies;
    /**
     * Refers to the same list as companies; filter puts its matches in a new list, so this still
     * holds every account when closeSearch restores it.
     */
    ArrayList<JSONObject> allList;

    EditText searchBar;
    String crates;
    LedgerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crate_ledger_list);

        getSupportActionBar().setTitle("Accounts");
        SharedPreferences sharedPreferences = getSharedPreferences("PelroTia", MODE_PRIVATE);
        String accounts = sharedPreferences.getString("accounts", null);

        try {
            // The request is asynchronous, so adapter stays null, and filtering does nothing,
            // until the reply has been parsed.
            getLedgerJSON();
        }catch (JSONException e){
            e.printStackTrace();
        }
        searchBar = findViewById(R.id.search_bar);
        // Filtering runs after each edit; a JSONException from an account missing a searched field
        // is only printed, and the list keeps its previous contents.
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
     * The account is passed as its JSON text under "account", which is the extra
     * CrateLedger.onCreate parses.
     */
    public void ShowLedger(JSONObject account){
        Intent intent = new Intent(this, CrateLedger.class);
        intent.putExtra("account", account.toString());
        startActivity(intent);
    }

    @Override
    public  boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int  id= item.getItemId();
        // Logout drops the stored company and token and returns to login with CLEAR_TOP, finishing
        // this screen.
        if(id== R.id.logout){
            SharedPreferences sharedPreferences = getSharedPreferences("PelroTia", MODE_PRIVATE);
            sharedPreferences.edit().remove("company").commit();
            sharedPreferences.edit().remove("token").commit();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }else if(id == R.id.search){
            searchBar.setVisibility(View.VISIBLE);
            searchBar.requestFocus();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the search field and, once the accounts have loaded, shows the unfiltered list again.
     */
    public void closeSearch(View view) {
        searchBar.setVisibility(View.GONE);
        if (adapter != null) {
            adapter.updateList(allList);
        }
    }

    /**
     * A match on any one of name, mobile text or area keeps the account; an empty query matches
     * every account.
     */
    void filter(String text) throws JSONException {
        if (adapter == null) {
            return;
        }
        List<JSONObject> temp = new ArrayList<>();
        // Every account must carry "accountname", "mob1", "mob2" and "area", or getString throws
        // and the filter stops.
        for(JSONObject d: companies){
            String name = d.getString("accountname").toLowerCase();
            String mob = d.getString("mob1");
            // The searched mobile text joins both numbers, so mob1 "981" and mob2 "972" give "981
            // - 972", and the query "1 - 9" matches it.
            if(! d.getString("mob2").equals("")){
                mob += " - "+ d.getString("mob2");
            }
            String area = d.getString("area").toLowerCase();
            // Name and area are lowercased before matching; the mobile text is not, which only
            // matters if it holds letters.
            if(name.contains(text.toLowerCase()) || mob.contains(text.toLowerCase()) || area.contains(text.toLowerCase())){
                temp.add(d);
            }
        }
        //update recyclerview
        adapter.updateList(temp);
    }

    void getLedgerJSON() throws JSONException{
        RequestQueue newRequestQueue = Volley.newRequestQueue(this);

        SharedPreferences sharedPref = getSharedPreferences("PelroTia", MODE_PRIVATE);
        String token = sharedPref.getString("token", null);
        String company = sharedPref.getString("company", null);
        JSONObject c = new JSONObject(company);
        // The URL is built the same way as the one in CrateLedger, but points at the crates node
        // instead of cratesledger.
        String URL = "https://" + token + ".firebaseio.com/" + c.getString("companyid") + "/crates.json";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.w("Response", response );
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Each top-level child is one account, and rows appear in the order keys()
                    // yields them.
                    Iterator<String> comps = jsonObject.keys();
                    companies = new ArrayList<>();
                    while (comps.hasNext()){
                        String comp = comps.next();
                        JSONObject c = jsonObject.getJSONObject(comp);
                        companies.add(c);
                    }
                    allList = companies;
                    adapter = new LedgerAdapter(CrateLedgerList.this, companies);

                    RecyclerView recyclerView = findViewById(R.id.ledger_list);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(CrateLedgerList.this);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);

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

        newRequestQueue.add(stringRequest);



    }


}
