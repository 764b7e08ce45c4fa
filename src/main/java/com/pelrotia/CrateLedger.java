/*
 * Shows the crate ledger of one account and can print it. onCreate parses the account passed in by
 * the caller and starts a Volley GET for the company's crate ledger. When the reply arrives,
 * onResponse fills the entry list, the date range and three totals, and hands the list to a
 * RecyclerView. The print menu item rebuilds the ledger as an HTML table from those views and
 * entries. It loads the table into an off-screen WebView and, once the page has finished loading,
 * sends that WebView to the system print service.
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
import android.view.MenuInflater;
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
import com.pelrotia.adapters.CrateLedgerAdapter;
import com.pelrotia.ui.login.LoginActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CrateLedger extends AppCompatActivity {

    /**
     * Parsed from the "account" intent extra; onResponse reads its "accountname" and "accountid".
     */
    JSONObject account;
    TextView name;
    TextView fromdt;
    TextView todt;
    TextView totaltv;
    TextView rtotaltv;
    TextView itotaltv;
    /**
     * The WebView whose content printJob prints; doWebViewPrint sets it before its page finishes
     * loading.
     */
    private WebView mWebView;
    /**
     * Stays null until a ledger reply has been parsed, which is why the print item checks it
     * before calling createPDF.
     */
    ArrayList<JSONObject> entries;
    /**
     * Recreated on every printJob call, so it only ever holds the latest job.
     */
    ArrayList<PrintJob> printJobs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crate_ledger);
        // The caller must put the account JSON under "account"; if that text fails to parse, the
        // error is only printed and the title is left unset.
        String jsonAcc = getIntent().getExtras().getString("account");
        try {
            account = new JSONObject(jsonAcc);
            getSupportActionBar().setTitle("Crate Ledger");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        name = findViewById(R.id.name);
        fromdt = findViewById(R.id.fromdt);
        todt = findViewById(R.id.todt);
        totaltv = findViewById(R.id.total);
        itotaltv = findViewById(R.id.itotal);
        rtotaltv = findViewById(R.id.rectotal);

        // The request is asynchronous, so the views found above are filled later, in the response
        // listener.
        try {
            getCrateLedgerDetails();
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public  boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.print_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int  id= item.getItemId();
        // Logout drops the stored company and token, then opens the login screen with CLEAR_TOP
        // and finishes this screen.
        if(id== R.id.logout){
            SharedPreferences sharedPreferences = getSharedPreferences("PelroTia", MODE_PRIVATE);
            sharedPreferences.edit().remove("company").commit();
            sharedPreferences.edit().remove("token").commit();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        // Printing before the ledger reply has arrived does nothing, because createPDF reads
        // entries and the filled-in views.
        if (item.getItemId() == R.id.print && entries != null) {
            createPDF();
        }
        return super.onOptionsItemSelected(item);
    }

    void getCrateLedgerDetails() throws JSONException {

        RequestQueue newRequestQueue = Volley.newRequestQueue(this);
        SharedPreferences sharedPref = getSharedPreferences("PelroTia", MODE_PRIVATE);
        String token = sharedPref.getString("token", null);
        String company = sharedPref.getString("company", null);
        JSONObject c = new JSONObject(company);
        String URL = "https://" + token + ".firebaseio.com/" + c.getString("companyid") + "/cratesledger.json";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.w("Response", response );
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    name.setText(account.getString("accountname"));
                    // The account's entries sit two levels down, each level keyed by "a" plus the
                    // accountid, so the same lookup is done twice; accountid 12 reads
                    // reply["a12"]["a12"].
                    jsonObject = jsonObject.getJSONObject("a" + account.getString("accountid"));
                    jsonObject = jsonObject.getJSONObject("a" + account.getString("accountid"));

                    // Each child of the account node becomes one entry, in the order keys() yields
                    // them, and that order is the row order.
                    Iterator<String> itr = jsonObject.keys();
                    entries = new ArrayList<>();
                    while (itr.hasNext()){
                        String key = itr.next();
                        JSONObject obj = jsonObject.getJSONObject(key);
                        entries.add(obj);
                    }
                    // The date range is taken from the "dt" of the first and last entries in that
                    // order; with no entries both labels keep their layout text.
                    if(entries.size() > 0){
                        String from = entries.get(0).getString("dt");
                        String to = entries.get(entries.size() - 1).getString("dt");
                        fromdt.setText("From:- " + from);
                        todt.setText("To:- " + to);


                    }

                    if(entries.size() > 0){
                        // The closing balance is the last entry's "crbal" with every character
                        // other than digits, '-' and '?' removed; "-45 Cr" becomes "-45", which is
                        // shown as "-45.0".
                        String total = entries.get(entries.size() - 1).getString("crbal");
                        total = total.replaceAll("[^-?0-9]+", "");
                        double t = Double.parseDouble(total);
                        totaltv.setText(String.valueOf(t));
                    }

                    // Issues are summed as ints, so entries with issue "12", "" and "8" give 20.
                    int itotal = 0;
                    for (JSONObject b: entries) {
                        // Every entry must carry "issue"; its stripped digits are summed as whole
                        // numbers, and an empty one adds nothing.
                        if(!b.getString("issue").equals("")) {
                            int i = Integer.parseInt(b.getString("issue").replaceAll("[^-?0-9]+", ""));
                            itotal += i;
                        }
                    }
                    itotaltv.setText(String.valueOf(itotal));

                    double rtotal = 0;
                    for (JSONObject b: entries) {
                        // Unlike "issue", "rec" may be absent; entries with rec "5" and "3" give a
                        // total shown as "8.0".
                        if(b.has("rec")) if(!b.getString("rec").equals("")) {
                            double q = Double.parseDouble(b.getString("rec").replaceAll("[^-?0-9]+", ""));
                            rtotal += q;
                        }
                    }
                    rtotaltv.setText(String.valueOf(rtotal));


                    // The adapter is built only after every total has been computed, so any
                    // JSONException above leaves the list empty.
                    CrateLedgerAdapter adapter = new CrateLedgerAdapter(CrateLedger.this, entries);

                    RecyclerView recyclerView = findViewById(R.id.ledger);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(CrateLedger.this);
                    recyclerView.setLayoutManager(layoutManager);

                    recyclerView.setAdapter(adapter);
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

        newRequestQueue.add(stringRequest);

    }

    /**
     * Builds the printable HTML from the header and total views and from entries. It therefore
     * relies on a finished ledger reply, which the print menu check guarantees.
     */
    public void createPDF(){
        // Header
        String html = "<html>\n" +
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
                "                <h4>" + name.getText().toString() + "</h4>\n";
        html += "                <h4>From: " + fromdt.getText().toString() + "</h4>\n" ;
        html += "                <div style=\"clear: both;\"></div>\n";
        html += "                <table style=\"width: 100%;\">\n";
        html += "                    <tr style=\"border: 1px solid #6058a6; \">\n";
        html += "                        <th>\n";
        html += "                            Date\n";
        html += "                        </th>\n";
        html += "                        <th>\n";
        html += "                            Entry\n";

        html += "                        </th>\n";
        html += "                        <th>\n";
        html += "                            Marka\n";
        html += "                        </th>\n";
        html += "                        <th>\n";
        html += "                            Issue\n";
        html += "                        </th>\n";
        html += "                        <th>\n";
        html += "                            Rec\n";
        html += "                        </th>\n";
        html += "                        <th>\n";
        html += "                            Bal\n";
        html += "                        </th>\n";
        html += "                    </tr>";
        StringBuilder tr = new StringBuilder();
        // Every column of a row is written as a th cell, in the order dt, ty, marka, issue, rec,
        // crbal.
        for (JSONObject e: entries){
            // Any failure in one entry, such as a missing key, is caught here, so the remaining
            // rows are still written.
            try {
                tr.append("<tr >\n" +
                        "                <th>\n" +
                        "                    " + e.getString("dt") + "\n"
                        +
                        "                </th>\n");
                tr.append("                <th>\n" +

                        "                    " + e.getString("ty") + "                </th>\n");
                tr.append("                <th>\n" +

                        "                    " + e.getString("marka") + "                </th>\n");
                tr.append("                <th>\n" +

                        "                    " + e.getString("issue") + "\n" +
                        "                </th>\n" +
                        "                <th>\n" +
                        "                    \n"+
                        e.getString("rec") + "                </th>\n" +
                        "                <th>\n" +
                        "                    \n"+
                        e.getString("crbal") + "                </th>\n" +
                        "            </tr>");
            }catch (Exception h){
                h.printStackTrace();
            }

        }

        // The footer row repeats the issue, rec and balance totals from their TextViews rather
        // than summing again.
        html += tr;


        // Ending
        html += "<tr style=\"border: 1px solid #6058a6; \">\n" +
                "                        <th>\n" +
                "                            Total\n" +
                "                        </th>\n" +
                "                        <th>\n" +
                "                            \n" +
                "                        </th>\n" +
                "                        <th>\n" +
                "                            \n" +
                "                        </th>\n" +
                "                        <th>\n" + itotaltv.getText().toString() + "\n" +
                "                        </th>\n" +
                "                        <th>\n" +  rtotaltv.getText().toString() + "\n" +
                "                        </th>\n" +
                "                        <th>\n" +
                "                            " + totaltv.getText().toString() + "\n" +
                "                        </th>\n" +
                "                    </tr>\n" +
                "                </table>\n" +
                "            </body>\n" +
                "        </html>";

        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + name.getText().toString() +  "-bill.pdf";
        // Printing starts only after the WebView has loaded this HTML; see doWebViewPrint.
        doWebViewPrint(html);

    }

    /**
     * Uses a WebView created in code and never attached to the layout; it exists only to render
     * the HTML for the print framework.
     */
    private void doWebViewPrint(String html) {

        WebView webView = new WebView(this);
        // Returning false from shouldOverrideUrlLoading lets the WebView load any navigated URL
        // itself.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            // Printing must wait for this callback, because a print adapter made from a WebView
            // whose page has not finished loading has nothing to print.
            @Override
            public void onPageFinished(WebView view, String url) {

                Log.i("Webview", "page finished loading " + url);
                mWebView = view;
                printJob();


            }
        });

        // A null base URL means the HTML can only use absolute or inline resources.
        webView.loadDataWithBaseURL(null,html, "text/HTML", "UTF-8", null);
        // Set right away as well, so mWebView already points at the page being loaded when
        // onPageFinished runs.
        mWebView = webView;
    }

    void printJob() {
        printJobs = new ArrayList<>();
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
        String jobName = getString(R.string.app_name) + " Document";
        PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter(jobName);
        // The print call opens the system print dialog for the document, using default print
        // attributes.
        PrintJob printJob = printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
        printJobs.add(printJob);
    }


}
