/*
 * Home screen that shows the company name from the stored company JSON and opens the other
 * screens. Each button handler starts one activity with a plain Intent. The name is read from the
 * company string loaded once in onCreate. Logout removes company and token and returns to login.
 */
package com.pelrotia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrotia.ui.login.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class Dashboard extends AppCompatActivity {

    TextView welcome;
    /**
     * The raw JSON string from preferences, read only in onCreate and then reused on every
     * refresh.
     */
    String company;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard_new);
        welcome = findViewById(R.id.welcome);
        SharedPreferences sharedPref = getSharedPreferences("PelroTia", MODE_PRIVATE);
        company = sharedPref.getString("company", null);
        // Shows the companyname field; if the stored string is not a valid JSON object with that
        // field, the exception is printed and the label is left unchanged.
        getCompanyData(company);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getCompanyData(company);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Android calls onResume after onRestart, so on a return to this screen the label is set
        // twice from the same string.
        getCompanyData(company);
    }

    protected void getCompanyData(String company) {
        try {
            welcome.setText(new JSONObject(company).getString("companyname"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each navigation method takes a View so it can serve as a button click handler; none of them
     * finishes the dashboard, so Back returns here.
     */
    public void outstanding(View view) {
        Intent intent = new Intent(this, Outstanding.class);
        startActivity(intent);
    }

    public void crate_balances(View view) {
        Intent intent = new Intent(this, Crate_Balances.class);
        startActivity(intent);
    }

    public void ledger(View view) {
        Intent intent = new Intent(this, Ledger_List.class);
        startActivity(intent);
    }

    public void crateledger(View view) {
        Intent intent = new Intent(this, CrateLedgerList.class);
        startActivity(intent);
    }

    public void bills(View view) {
        Intent intent = new Intent(this, BillsList.class);
        startActivity(intent);
    }

    public void receipt(View view) {
        Intent intent = new Intent(this, Receipt.class);
        startActivity(intent);
    }

    public void cratereceived(View view) {
        Intent intent = new Intent(this, CrateReceive.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.dashboard_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id){
            case R.id.logout:
                // Same logout as Crate_Balances: both keys are removed with separate commits, then
                // CLEAR_TOP with finish drops this screen from the back stack.
                SharedPreferences preferences = getSharedPreferences("PelroTia", MODE_PRIVATE);
                preferences.edit().remove("company").commit();
                preferences.edit().remove("token").commit();
                Intent intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
