/*
 * Shows one bill passed in as a JSON string, lists its detail entries and sums their amount, nug,
 * kg, basic and exp fields, then can print the same data. onCreate parses the extra into account,
 * collects each value of its details object into entries, fills the header and total views and
 * hands entries to BillDetailAdapter. Choosing print rebuilds an HTML table from those views,
 * entries and the stored sums, loads it into an off-screen WebView, and printJob starts only once
 * that page has finished loading. Choosing logout removes the saved login and returns to
 * LoginActivity.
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

import com.pelrotia.adapters.BillDetailAdapter;
import com.pelrotia.ui.login.LoginActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Bill extends AppCompatActivity {

    /**
     * Header and total views, looked up once in onCreate; createPDF reads name and fromdt again to
     * build the printed heading.
     */
    TextView name;
    TextView mobile;
    TextView totaltv;
   TextView ntotaltv;
    TextView ktotaltv;
    TextView btotaltv;
    TextView etotaltv;
    TextView fromdt;


    /**
     * The parsed bill; its details value is itself JSON text holding one object per entry.
     */
    JSONObject account;
    /**
     * Every entry object from details, in the order its keys are iterated; it stays null until
     * onCreate gets that far, which the print menu checks.
     */
    ArrayList<JSONObject> entries;

    /**
     * Running sums shared by onCreate and createPDF; total holds hundredths of the net amount,
     * while the other four hold the plain sums.
     */
    double total =0;
    double ntotal =0;
    double ktotal =0;
    double btotal =0;
    double etotal =0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first so that the findViewById calls below can find the views.
        setContentView(R.layout.activity_bill);

        // BillsList.ShowLedger puts the chosen bill here as JSON text under the key bill.
        String accountString = getIntent().getExtras().getString("bill");
        try {
            account = new JSONObject(accountString);
            getSupportActionBar().setTitle("Bill");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        name = findViewById(R.id.name);
        fromdt = findViewById(R.id.fromdt);
        mobile = findViewById(R.id.mobile);
        totaltv = findViewById(R.id.total);
        ntotaltv = findViewById(R.id.ntotal);
        ktotaltv = findViewById(R.id.ktotal);
        btotaltv = findViewById(R.id.btotal);
        etotaltv = findViewById(R.id.etotal);

        try {
            name.setText(account.getString("name"));
            String mob = account.getString("mobile");

            mobile.setText(mob);

            // details is read with getString and parsed a second time, so it must be a string
            // containing a JSON object.
            JSONObject details = new JSONObject(account.getString("details"));
            Iterator<String> entry = details.keys();

            entries = new ArrayList<>();
            // Only the values are kept and the keys are dropped, so entries holds nothing but the
            // entry objects.
            while (entry.hasNext()){
                String e = entry.next();
                JSONObject c = details.getJSONObject(e);
                entries.add(c);
            }

            // The period line is filled only when there is at least one entry; with none, fromdt
            // keeps its layout text.
            if(entries.size()>0){
                String from = account.getString("Period");
                fromdt.setText("From:- "+from);
            }


            for (JSONObject en:entries) {
                // The pattern drops every run of characters other than digits, '-', '?' and '.',
                // and the amount is counted in hundredths, so "1,234.50" adds 123450.
                total += Math.round(Double.parseDouble(en.getString("netamt").replaceAll("[^-?0-9.]+", "")) * 100);
            }

            // Dividing by 100 turns the hundredths back into the amount, so 123450 is shown as
            // 1234.5.
            totaltv.setText(String.valueOf(total/100));

            // Each of these sums starts from zero before its loop; entries with nug 2 and 3.5 give
            // 5.5.
            ntotal = 0;

            for (JSONObject en:entries) {
                // The same stripping is applied, but this sum and the ones below are counted and
                // shown as the values stand.
                ntotal += Double.parseDouble(en.getString("nug").replaceAll("[^-?0-9.]+", ""));
            }
            ntotaltv.setText(String.valueOf(ntotal));

            ktotal = 0;

            for (JSONObject en:entries) {
                ktotal += Double.parseDouble(en.getString("kg").replaceAll("[^-?0-9.]+", ""));
            }
            ktotaltv.setText(String.valueOf(ktotal));

            btotal = 0;

            for (JSONObject en:entries) {
                btotal += Double.parseDouble(en.getString("basic").replaceAll("[^-?0-9.]+", ""));
            }
            btotaltv.setText(String.valueOf(btotal));

            etotal = 0;

            for (JSONObject en:entries) {
                etotal += Double.parseDouble(en.getString("exp").replaceAll("[^-?0-9.]+", ""));
            }
            etotaltv.setText(String.valueOf(etotal));

            // The adapter gets the same list the sums were computed from, so the rows and the
            // totals describe the same entries.
            BillDetailAdapter adapter = new BillDetailAdapter(Bill.this,entries);
            RecyclerView list = findViewById(R.id.billdetail);
            list.setLayoutManager(new LinearLayoutManager(this));
            list.setAdapter(adapter);
            Log.w("Bills",entries.toString());


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returning true lets the inflated print_menu be shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.print_menu, menu);
        return true;
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.logout){

            // Logging out removes the saved company and token from the PelroTia preferences that
            // BillsList reads to build its request, each removal committed at once.
            SharedPreferences sharedPref = getSharedPreferences("PelroTia", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove("company").commit();
            editor.remove("token").commit();

            Intent intent = new Intent(this, LoginActivity.class);
            // With CLEAR_TOP, an existing LoginActivity in the task is brought forward with the
            // activities above it closed, and finish also closes this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            finish();
        }

        // entries is null when the bill JSON could not be read that far, and createPDF loops over
        // it, so printing happens only after the list was built.
        if (item.getItemId() == R.id.print && entries != null) {
            createPDF();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the whole page as one HTML string: a heading with the name and From text taken from
     * the views, a column header row, one row per entry and a totals row, then hands it to
     * doWebViewPrint.
     */
    public void createPDF() {
        StringBuilder html = new StringBuilder();

        html.append("<html>\n" +
                "            <head>\n" +
                "                <title>Bill PDF</title>\n" +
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
                "                <h4 style=\"float: left;\">" + name.getText().toString() + "</h4>\n");

        html.append("                <h4 style=\"float:right\">From: "+ fromdt.getText().toString() +"</h4>\n");

        html.append("                <div style=\"clear: both;\"></div>\n");

        // The table has eight columns, and every cell, header or data, is a th, so the th padding
        // rule applies to all of them.
        html.append("                <table style=\"width: 100%;\">\n");
        html.append("                    <tr style=\"border: 1px solid #6058a6; \">\n");
        html.append("                        <th>\n");
        html.append("                            Item\n");
        html.append("                        </th>\n");
        html.append("                        <th>\n");
        html.append("                            Nug\n");
        html.append("                        </th>\n");
        html.append("                        <th>\n");
        html.append("                            Kg\n");
        html.append("                        </th>\n");
        html.append("                        <th>\n");
        html.append("                            Price\n");
        html.append("                        </th>\n");
        html.append("                        <th>\n");
        html.append("                            Per\n");
        html.append("                        </th>\n");
        html.append("                        <th>\n");
        html.append("                            Basic\n");
        html.append("                        </th>\n");
        html.append("                        <th>\n");
        html.append("                            Exp\n");
        html.append("                        </th>\n");
        html.append("                        <th>\n");
        html.append("                            Net Bal.\n");
        html.append("                        </th>\n");
        html.append("                    </tr>");
        StringBuilder tr = new StringBuilder();

        // A failing field lookup is logged and the loop goes on to the next entry.
        for (JSONObject entry: entries) {
            try {
                tr.append("<tr >\n" +
                        "                <th>\n" +
                        "                    " + entry.getString("itm")+"\n");
                tr.append("                </th>\n");
                tr.append("                <th>\n");
                tr.append("                    " + entry.getString("nug")+"\n");
                tr.append("                </th>\n");
                tr.append("                <th>\n");
                tr.append("                    " + entry.getString("kg")+"\n");
                tr.append("                </th>\n");
                tr.append("                <th>\n" +
                        "                    \n");
                tr.append(entry.getString("price"));
                tr.append("                </th>\n");
                tr.append("                <th>\n" +
                        "                    \n");
                tr.append(entry.getString("per"));
                tr.append("                </th>\n");
                tr.append("                <th>\n");
                tr.append("                    " + entry.getString("basic")+"\n");
                tr.append("                </th>\n");
                tr.append("                <th>\n");
                tr.append("                    " + entry.getString("exp")+"\n");
                tr.append("                </th>\n");
                tr.append("                <th>\n");
                tr.append("                    " + entry.getString("netamt")+"\n");
                tr.append("                </th>\n");
                tr.append("            </tr>");
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        html.append(tr);

        // The totals row reuses the sums from onCreate, with total divided by 100 as on screen;
        // the Price and Per cells are left empty.
        html.append("<tr style=\"border: 1px solid #6058a6; \">\n" +
                "                        <th>\n" +
                "                            Total\n" +
                "                        </th>\n" +
                "                        <th>\n" +
                "                            "+ntotal+"\n" +
                "                        </th>\n" +
                "                        <th>\n" +
                "                            "+ktotal+"\n" +
                "                        </th>\n" +
                "                        <th>\n" +
                "\n" +
                "                        </th>\n" +
                "                        <th>\n" +
                "\n" +
                "                        </th>\n" +
                "                        <th>\n" +
                "                            "+btotal+"\n" +
                "                        </th>\n" +
                "                        <th>\n" +
                "                            "+etotal+"\n" +
                "                        </th>\n" +
                "                        <th>\n" +
                "                            "+ total/100+"\n" +
                "                        </th>\n" +
                "                    </tr>\n" +
                "                </table>\n" +
                "            </body>\n" +
                "        </html>");

        String s = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+name.getText().toString()+"-bill.pdf";

        // Printing starts from the WebView callback rather than here, because the page must finish
        // loading first.
        doWebViewPrint(html.toString());

    }
    /**
     * Loads the HTML into a WebView that is never attached to the screen; the print job itself is
     * started from onPageFinished.
     */
    private void doWebViewPrint(String html) {
        // Create a WebView object specifically for printing
       WebView webView = new WebView(this);
        // Returning false from shouldOverrideUrlLoading lets the WebView load any navigated URL
        // itself.
        webView.setWebViewClient(new WebViewClient() {


            @Override
           public boolean shouldOverrideUrlLoading(WebView view, String url) {
               return false;
           }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("Webview", "page finished loading " + url);
                // The view that finished loading is stored before printJob runs, since printJob
                // reads mWebView to make its adapter.
                mWebView = view;
                printJob();
            }
        });

        // The HTML string is passed directly as the page data, decoded as UTF-8, with no base or
        // history URL.
        webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);

        // Keep a reference to WebView object until you pass the PrintDocumentAdapter
        // to the PrintManager

       mWebView = webView;
    }

    /**
     * Set twice: right after loading starts, and again in onPageFinished to the view that
     * finished.
     */
    private WebView mWebView;
    /**
     * Recreated on each printJob call, so it holds only the most recent job.
     */
    ArrayList<PrintJob> printJobs;
    /**
     * Must run after the page has loaded, since the adapter renders what mWebView holds; the job
     * is named from the app_name string plus Document and uses default print attributes.
     */
    void printJob(){
        printJobs = new ArrayList<PrintJob>();
        PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
        String jobName = getString(R.string.app_name) +  " Document";

        PrintDocumentAdapter printAdapter;
        printAdapter = mWebView.createPrintDocumentAdapter(jobName);

        PrintJob printJob = printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
        printJobs.add(printJob);
    }
}
