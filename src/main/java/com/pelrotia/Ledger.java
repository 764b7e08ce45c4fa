/*
 * Shows one account's ledger. onCreate reads the account passed as JSON text in the "account"
 * extra, then getLedgerDetailJSON fetches the company ledger over HTTP with Volley and picks out
 * that account's entries. The response listener fills the header, the date range, the closing
 * balance and the credit and debit totals, and hands the entries to a RecyclerView. Once entries
 * is set, the print item turns those same values into an HTML table, loads it into an off-screen
 * WebView and sends it to the system print service after the page loads. The logout item clears
 * the stored session and returns to the login screen.
 */
package com.pelrotia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pelrotia.adapters.LedgerDetailAdapter;
import com.pelrotia.ui.login.LoginActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Ledger extends AppCompatActivity {

    /**
     * The account chosen in the list, parsed from the intent extra. Its accountid selects the
     * ledger node and its accountname fills the header.
     */
    JSONObject account;
    /**
     * Entries of this account, in the key order of the parsed response. It stays null until a
     * response is parsed, and the print item checks for that.
     */
    ArrayList<JSONObject> entries;

    /**
     * The response listener writes these header and total views, and createPDF reads them back as
     * text, so the printout shows exactly what the screen shows.
     */
    TextView name;
    TextView fromdt;
    TextView todt;
    TextView totaltv;
    TextView ctotaltv;
    TextView dtotaltv;
    /**
     * The WebView holding the generated HTML. printJob builds its print adapter from it.
     */
    private WebView mWebView;
    /**
     * Recreated on each printJob call, so it holds only the latest job.
     */
    ArrayList<PrintJob> printJobs;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ledger);
        // Expects the "account" extra to hold an account object as JSON text, as
        // Ledger_List.ShowLedger sends it. A malformed string is only logged, which leaves account
        // null.
        Bundle bundle = getIntent().getExtras();
        String accountString = bundle.getString("account");

        try {
            account = new JSONObject(accountString);
            getSupportActionBar().setTitle("Ledger");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The views are looked up before the request is sent, because the response listener writes
        // into all six.
        name = findViewById(R.id.name);
        fromdt = findViewById(R.id.fromdt);
        todt = findViewById(R.id.todt);
        totaltv = findViewById(R.id.total);
        ctotaltv = findViewById(R.id.ctotal);
        dtotaltv = findViewById(R.id.dtotal);

        try {
            // getLedgerDetailJSON throws JSONException only while reading the stored company,
            // before any request is queued.
            getLedgerDetailJSON();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflates print_menu, whose logout and print items onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.print_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if(item.getItemId() == R.id.logout){
            // commit writes synchronously, so both keys are removed before the login screen
            // starts. Every fetch in these screens builds its URL from token and company, so the
            // user must sign in again.
            SharedPreferences sharedPref = getSharedPreferences("PelroTia", MODE_PRIVATE);
            sharedPref.edit().remove("company").commit();
            sharedPref.edit().remove("token").commit();
            Intent intent = new Intent(Ledger.this, LoginActivity.class);
            // CLEAR_TOP removes the activities above an existing LoginActivity in the task, and
            // finish closes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        // Printing runs only after a response has filled entries. Before that, the total views
        // hold no fetched values.
        if (item.getItemId() == R.id.print && entries != null) {
            createPDF();
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Builds the ledger URL from the stored session and queues an asynchronous GET. Everything the
     * screen shows is set in the response listener, and a failed request is only logged.
     */
    void getLedgerDetailJSON () throws JSONException {
        // Instantiate the RequestQueue.

        RequestQueue queue = Volley.newRequestQueue(this);

        SharedPreferences sharedPref = getSharedPreferences("PelroTia", MODE_PRIVATE);
        String token = sharedPref.getString("token", null);
        String company = sharedPref.getString("company", null);
        // The stored company is JSON whose companyid chooses the path. A malformed value or a
        // missing companyid throws JSONException before any request is made.
        JSONObject c = new JSONObject(company);

        // The token becomes the first label of the host name and the path ends in /ledger.json.
        // The response holds the company ledger, and only this account's node is read from it.
        String url = "https://" + token + ".firebaseio.com/" + c.getString("companyid") + "/ledger.json";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.w("Response", response);
                        try {
                            JSONObject data = new JSONObject(response);
                            // The name is set before the lookups, so it still shows if the
                            // account's node is missing.
                            name.setText(account.getString("accountname"));
                            // Nodes are keyed by prefixed ids: for accountid 17 the entries are at
                            // data.a17.L17. A missing node throws JSONException, which is logged
                            // and leaves the rest of the screen unset.
                            JSONObject acc = data.getJSONObject("a" + account.getString("accountid"));
                            JSONObject ledger = acc.getJSONObject("L" + account.getString("accountid"));
                            // Each child of the ledger node is one entry. Entries are added in the
                            // key order of the parsed object, and every child must itself be an
                            // object.
                            Iterator<String> entry = ledger.keys();
                            entries = new ArrayList<>();
                            while (entry.hasNext()){
                                String e = entry.next();
                                JSONObject c = ledger.getJSONObject(e);
                                entries.add(c);
                            }
                            // The first and last entries in that order give the From and To dates.
                            // With no entries, both views keep their layout text.
                            if (entries.size() > 0){
                                String from = entries.get(0).getString("dt");
                                String to = entries.get(entries.size() - 1).getString("dt");

                                fromdt.setText("From:- " + from);
                                todt.setText("To:- " + to);
                            }
                            double total = 0;
                            // The closing balance is the last entry's "bal"; an empty ledger keeps
                            // 0. The regex keeps only digits, '-', '?' and '.', and the amount is
                            // counted in hundredths: "-1,234.50" becomes -123450.
                            if (entries.size() > 0) {
                                total = total + Math.round(Double
                                        .parseDouble(
                                                entries.get(entries.size() - 1).getString("bal")
                                                        .replaceAll("[^-?0-9.]+", "")
                                        ) * 100);
                            }
                            // Dividing the hundredths by 100 gives a plain double with no currency
                            // format, so -123450 is shown as "-1234.5".
                            totaltv.setText(String.valueOf(total/100));

                            // Credits and debits are summed as rounded hundredths, so fraction
                            // errors in double arithmetic do not add up across entries.
                            double ctotal = 0;
                            for (JSONObject en: entries) {
                                // An empty "cr" is skipped. Any other value must leave a parseable
                                // number after stripping; for example, "2,500.00" adds 250000
                                // hundredths, shown as 2500.0.
                                if(! en.getString("cr").equals("")){
                                    ctotal = ctotal + Math.round(Double.parseDouble(en.getString("cr").replaceAll("[^-?0-9.]+", "")) * 100);
                                }

                            }
                            ctotaltv.setText(String.valueOf(ctotal/100));

                            // Follows the same rule as the credit sum: for dr values "100.25" and
                            // "" the total is 10025 hundredths, shown as 100.25.
                            double dtotal = 0;
                            for (JSONObject en: entries) {
                                if(! en.getString("dr").equals("")){
                                    dtotal = dtotal + Math.round(Double.parseDouble(en.getString("dr").replaceAll("[^-?0-9.]+", "")) * 100);
                                }

                            }
                            dtotaltv.setText(String.valueOf(dtotal/100));

                            // The adapter gets the same entries list that createPDF later walks.
                            LedgerDetailAdapter adapter = new LedgerDetailAdapter(Ledger.this, entries);
                            RecyclerView list = findViewById(R.id.ledger);
                            list.setLayoutManager(new LinearLayoutManager(Ledger.this));
                            list.setAdapter(adapter);
                            Log.w("Ledger", entries.toString());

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

    /**
     * Builds the printable page from the current view texts and entries: a header with the name
     * and From text, one table row per entry with dt, ty, dr, cr and bal, and a totals row. It
     * needs entries to be set, which the menu guard ensures.
     */
    public void createPDF(){
        StringBuilder html = new StringBuilder();
        html.append("<html>\n" +
                "            <head>\n" +
                "                <title>Crate Ledger PDF</title>\n" +
                "                <style>\n" +
                "                    th{\n" +
                "                        padding: 10px\n" +
                "                    }\n" +
                "                    table {\n" +
                "                        border-collapse: collapse;\n" +
                "                    }\n" +
                "                </style>\n" +
                "            </head>\n" +
                "            <body style=\"color: #6058a6; padding-left: 20px; padding-right: 20px;\">\n" +
                "                <h4 style=\"float:left; \">" + name.getText().toString() +"</h4>\n" );
        html.append("                <h4 style=\"float:right; \">From: " + fromdt.getText().toString() + "</h4>\n" );

        html.append("                <div style=\"clear: both;\"></div>\n" );
        html.append("                <table style=\"width: 100%;\">\n" );
        html.append("                    <tr style=\"border: 1px solid #6058a6; \">\n" );
        html.append("                        <th>\n" );
        html.append("                            Date\n" );
        html.append("                        </th>\n" );
        html.append("                        <th>\n" );
        html.append("                            Entry\n" );
        html.append("                        </th>\n" );
        html.append("                        <th>\n" );
        html.append("                            Dr. Amt.\n" );
        html.append("                        </th>\n" );
        html.append("                        <th>\n" );
        html.append("                            Cr. Amt.\n" );
        html.append("                        </th>\n" );
        html.append("                        <th>\n" );
        html.append("                            Bal\n" );
        html.append("                        </th>\n" );
        html.append("                    </tr>");
        StringBuilder tr = new StringBuilder();
        // An entry that lacks a field is logged and skipped from that field on. Fields are
        // appended one by one, so its row can be left part-written.
        for (JSONObject entry : entries){
            try {
                tr.append("<tr >\n" +
                        "                <th>\n" +
                        "                    " + entry.getString("dt") + "\n" +
                        "                </th>\n" );
                tr.append("                <th>\n" );
                tr.append("                    "+entry.getString("ty"));
                tr.append("                </th>\n" );
                tr.append("                <th>\n" );
                tr.append("                    " + entry.getString("dr"));
                tr.append("                </th>\n" );
                tr.append("                <th>\n" );
                tr.append("                    "+ entry.getString("cr")+ "\n");
                tr.append("                </th>\n" );
                tr.append("                <th>\n" );
                tr.append("                    \n" + entry.getString("bal"));
                tr.append("                </th>\n" );
                tr.append("            </tr>");
            } catch (Exception  e) {
                e.printStackTrace();
            }
        }
        html.append(tr);


        // The totals row puts the debit total under Dr. Amt., the credit total under Cr. Amt. and
        // the closing balance under Bal.
        html.append("<tr style=\"border: 1px solid #6058a6; \">\n" +
                "                        <th>\n" +
                "                            Total\n" +
                "                        </th>\n" +
                "                        <th>\n" +
                "                            \n" +
                "                        </th>\n" +
                "                        <th>\n" +
                dtotaltv.getText().toString() + "\n" +
                "                        </th>\n" +
                "                        <th>\n" +
                ctotaltv.getText().toString() + "\n" +
                "                        </th>\n" +
                "                        <th>\n" +
                "                            " + totaltv.getText().toString() + "\n" +
                "                        </th>\n" +
                "                    </tr>\n" +
                "                </table>\n" +
                "            </body>\n" +
                "        </html>");
        String s = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + name.getText().toString() + "-bill.pdf";
        // Only the HTML string is passed on. Printing happens asynchronously once the WebView has
        // loaded it.
        doWebViewPrint(html.toString());
    }

    /**
     * Loads the HTML into a WebView that is never attached to the screen and starts printJob from
     * onPageFinished, because the print adapter renders the page as it stands when it is created.
     */
    private void doWebViewPrint(String html) {

        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load any URL itself instead of handing it to
                // another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("Webview", "page finished loading " + url);

                // The finished view replaces mWebView before printJob reads it.
                mWebView = view;
                printJob();
            }
        });
        // A null base URL is enough because the generated page refers to no external resources.
        webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
        // Keeps a field reference to the WebView while it loads. onPageFinished later sets the
        // same view again.
        mWebView = webView;
    }



    /**
     * Opens the system print dialog for mWebView's content under the app name plus " Document".
     * The default attributes leave paper size and orientation to the dialog. mWebView must have
     * finished loading first.
     */
    void printJob() {
        printJobs = new ArrayList<>();
        PrintManager printManager = (PrintManager) this
                .getSystemService(Context.PRINT_SERVICE);
        String jobName = getString(R.string.app_name) + " Document";
        PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter(jobName);
        PrintJob printJob = printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
        printJobs.add(printJob);
    }
}
