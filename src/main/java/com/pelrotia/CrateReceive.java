/*
 * Records a crate receipt against a company in the Firebase Realtime Database and can then print
 * it. On create it reads the stored company JSON and keeps its companyid, then starts two REST
 * GETs whose responses fill the account and crate-type spinners. Alongside each spinner it keeps a
 * list of ids in the same order. The date field opens a picker and shows the chosen day as
 * dd/MM/yyyy. save pushes a CrateRec built from the form and offers Print, which renders an HTML
 * table in an off-screen WebView and, only after that page finishes loading, sends it to the
 * PrintManager.
 */
package com.pelrotia;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CrateReceive extends AppCompatActivity {

    EditText date, qty;
    Spinner spinner, typespinner;
    Calendar myCalendar;
    /**
     * Holds the raw company JSON string from preferences until onCreate replaces it with its
     * companyid; if parsing fails it keeps the raw string, and save uses it as the database path.
     */
    String company;
    /**
     * Parallel to the spinner entries: ids.get(i) is the account shown at spinner position i,
     * crateid.get(i) the crate type at typespinner position i; each is replaced whenever its
     * response arrives.
     */
    ArrayList<String> ids, crateid;
    /**
     * Set to the print WebView before loading and again in onPageFinished, so printJob can build
     * its adapter from the loaded page.
     */
    private WebView mWebView;
    ArrayList<PrintJob> printJobs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crate_receive_new);

        SharedPreferences sharedPref = getSharedPreferences("PelroTia", MODE_PRIVATE);
        sharedPref.getString("accounts", null);
        sharedPref.getString("cratetype", null);
        // Expected to be a JSON object string with a companyid field; the same "PelroTia"
        // preferences file is read again in getAccounts.
        company = sharedPref.getString("company", null);

        try {
            JSONObject c = new JSONObject(company);
            company = c.getString("companyid");
        }catch (JSONException e){
            e.printStackTrace();
        }

        date = findViewById(R.id.date);
        spinner = findViewById(R.id.name);
        typespinner = findViewById(R.id.type);
        qty = findViewById(R.id.qty);

        try {
            // The requests run asynchronously, so the spinners are still empty when onCreate
            // returns; a JSONException here comes only from the stored company string, not from
            // the responses.
            getAccounts();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Starts at the current date and time so the date field is filled before the user picks
        // anything.
        myCalendar = Calendar.getInstance();
        updateLabel();

        // DatePicker months are zero-based like Calendar.MONTH, so monthOfYear is stored
        // unchanged.
        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                updateLabel();
            }

        };

        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the last chosen date, because it reads its initial values
                // from myCalendar.
                new DatePickerDialog(CrateReceive.this, dateSetListener,
                        myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

    }

    private void updateLabel() {
        String myFormat = "dd/MM/yyyy";
        // Two-digit day and month with a four-digit year; Locale.US keeps the digits ASCII
        // whatever the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        date.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Does nothing until both spinners are filled: ids and crateid are null until both responses arrive.
     * Position i in each spinner maps to ids.get(i) or crateid.get(i) because the names and the
     * ids were appended in the same loop.
     */
    public void save(View view) {
        if (spinner.getSelectedItem() == null || typespinner.getSelectedItem() == null) {
            return;
        }

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // push() makes a new unique child key under crateReceiveApp, so each save adds a record
        // instead of overwriting the last one.
        DatabaseReference receiptApp = database.getReference(company).child("crateReceiveApp");
        // Spinner position indexes straight into the parallel id lists filled in getAccounts.
        String accountid = ids.get(spinner.getSelectedItemPosition());
        String cratetypeid = crateid.get(typespinner.getSelectedItemPosition());

        // Quantity and date are stored as the raw text from their fields; the names come from the
        // spinners and the ids from the parallel lists.
        final CrateRec crateRec = new CrateRec(date.getText().toString(), spinner.getSelectedItem().toString(), typespinner.getSelectedItem().toString(), qty.getText().toString(), accountid, cratetypeid);
        receiptApp.push().setValue(crateRec);

        new AlertDialog.Builder(this)
                .setMessage("Saved!")
                .setTitle("Success!")
                .setPositiveButton("Print", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // createPDF reads the form fields again when Print is tapped, so edits
                        // made after saving show up on the printout.
                        createPDF();
                    }
                }).create().show();
    }

    void getAccounts() throws JSONException {
        RequestQueue queue = Volley.newRequestQueue(this);
        SharedPreferences sharedPref = getSharedPreferences("PelroTia", MODE_PRIVATE);
        String token = sharedPref.getString("token", null);
        String company = sharedPref.getString("company", null);
        JSONObject c = new JSONObject(company);
        String url = "https://"+token+".firebaseio.com/"+c.getString("companyid")+"/accounts.json";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.w("Response", response);
                        ArrayList<String> names = new ArrayList<>();
                        ids = new ArrayList<>();
                        try {
                            // Firebase returns an object keyed by child key, and each child must
                            // contain accountname and accountid. A body of null or a child missing
                            // a field throws here, and the spinner is left without an adapter.
                            JSONObject data = new JSONObject(response);
                            Iterator<String> comps = data.keys();
                            while(comps.hasNext()){
                                String comp = comps.next();
                                JSONObject c = data.getJSONObject(comp);
                                // Names and ids are appended in the same iteration, which keeps
                                // index i aligned between the spinner and ids.
                                names.add(c.getString("accountname"));
                                ids.add(c.getString("accountid"));
                            }
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(CrateReceive.this, android.R.layout.simple_spinner_item, names);

                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner.setAdapter(dataAdapter);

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

        // Parses the stored company string again because the first request's c is a separate local
        // value; the flow is the same as the accounts request, with the cratetype node and the
        // cratetypename and cratetypeid fields.
        queue = Volley.newRequestQueue(this);
        c = new JSONObject(company);
        url = "https://"+token+".firebaseio.com/"+c.getString("companyid")+"/cratetype.json";
        StringRequest stringRequest1 = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.w("Response", response);
                        crateid = new ArrayList<>();
                        ArrayList<String> typs = new ArrayList<>();
                        try {
                            JSONObject type = new JSONObject(response);
                            Iterator<String> entry = type.keys();
                            while(entry.hasNext()){
                                String e = entry.next();
                                JSONObject c = type.getJSONObject(e);
                                typs.add(c.getString("cratetypename"));
                                // Kept in the same iteration as typs so typespinner position i
                                // matches crateid.get(i).
                                crateid.add(c.getString("cratetypeid"));
                            }
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(CrateReceive.this, android.R.layout.simple_spinner_item, typs);

                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            typespinner.setAdapter(dataAdapter);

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
        queue.add(stringRequest1);
    }

    /**
     * The Firebase setValue call turns these public fields into child keys named date, name, type,
     * qty, accountid and cratetypeid.
     */
    public static class CrateRec {

        public String date, name, type, qty, accountid, cratetypeid;

        public CrateRec(String date, String name, String type, String qty, String accountid, String cratetypeid) {
            this.date = date;
            this.name = name;
            this.type = type;
            this.qty = qty;
            this.accountid = accountid;
            this.cratetypeid = cratetypeid;
        }
    }

    /**
     * Builds an HTML document, not a PDF file; the PDF or paper output comes from the system print
     * dialog that doWebViewPrint opens. Each value is indented with spaces and followed by a
     * newline so it sits inside its table cell.
     */
    public void createPDF(){

        String date = "                            "+this.date.getText().toString()+"\n";
        String name = "                            "+spinner.getSelectedItem().toString()+"\n";
        String type = "                            "+typespinner.getSelectedItem().toString()+"\n";
        String qtyn = "                            "+qty.getText().toString()+"\n";
        // Four rows, each pairing a label cell with its value cell (date, account name, crate
        // type, quantity); the values are inserted into the markup as they are.
        String htmlDocument = "<html>\n" +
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
                "                <div style=\"clear: both;\"></div>\n" +
                "                <table style=\"width: 100%;\">\n" +
                "                    <tr style=\"border: 1px solid #6058a6; \">\n" +
                "                        <th>\n" +
                "                            Date\n" +
                "                        </th>\n" +
                "                        <th>\n" +
                            date +
                "                        </th>\n" +
                "                    </tr>" +
                        "<tr style=\"border: 1px solid #6058a6; \">" +
                        "                        <th>\n" +
                        "                            Name\n" +
                        "                        </th>\n" +
                        "                        <th>\n" +
                            name +
                        "                        </th>\n" +
                        "                    </tr>" +
                        "<tr style=\"border: 1px solid #6058a6; \">" +
                "                        <th>\n" +
                "                            Crate Type\n" +
                "                        </th>\n" +
                "                        <th>\n" +
                            type +
                "                        </th>\n" +
                "                    </tr>" +
                        "<tr style=\"border: 1px solid #6058a6; \">" +
                "                        <th>\n" +
                "                            Qty\n" +
                "                        </th>\n" +
                "                        <th>\n" +
                qtyn +
                "                        </th>\n" +
                "                    </tr>";

        doWebViewPrint(htmlDocument);
    }

    private void doWebViewPrint(String html) {
        // Create a WebView object specifically for printing

        WebView webView = new WebView(this);
        // Returning false from shouldOverrideUrlLoading keeps any navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("Webview", "page finished loading " + url);
                mWebView = view;
                // Printing waits for this callback because an adapter made from a WebView that has
                // not finished loading would have no content.
                printJob();
            }
        });

// Keep a reference to WebView object until you pass the PrintDocumentAdapter
// to the PrintManager
        mWebView = webView;
        // The null base URL means the document is loaded from the string and nothing is fetched
        // from a server.
        mWebView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
    }

    void printJob(){
        // Recreated on each print, so the list only ever holds the most recent job.
        printJobs = new ArrayList<>();
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

        // Get a print adapter instance
        String jobName = getString(R.string.app_name) + " Document";
        // Uses the WebView that onPageFinished stored, so the adapter reflects the fully loaded
        // HTML.
        PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter(jobName);

        // Create a print job with name and adapter instance
        PrintJob printJob = printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());

        // Save the job object for later status checking
        printJobs.add(printJob);
    }
}
