/*
 * Records a receipt against an account. The screen loads the company's accounts from the realtime
 * database REST endpoint into a spinner, lets the user pick a date and type received and discount
 * amounts, then pushes a Rec entry under the company's receiptApp node. After saving, a dialog
 * offers printing: an HTML table of the entered values is loaded into an off-screen WebView and,
 * once the page finishes loading, handed to the system print service. The company id parsed in
 * onCreate is used by save, and ids must stay index-aligned with the spinner's items.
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

public class Receipt extends AppCompatActivity {

    EditText date, rec_amt, dis_amt;
    Spinner spinner;
    String company;
    /**
     * Account ids in the same order as the spinner's names, so spinner position i maps to
     * ids.get(i); null until the first accounts response arrives.
     */
    ArrayList<String> ids;
    /**
     * Holds the chosen receipt date; updateLabel writes the date field's text from it.
     */
    Calendar myCalendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt_new);
        // The stored company value is a JSON string and only its companyid is kept; if parsing
        // fails, the exception is only printed and company keeps the unparsed preference value.
        SharedPreferences sharedPref = getSharedPreferences("PelroTia", Context.MODE_PRIVATE);
        company = sharedPref.getString("company", null);
        try {
            JSONObject companyJson = new JSONObject(company);
            company = companyJson.getString("companyid");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        date = findViewById(R.id.date);
        spinner = findViewById(R.id.name);
        rec_amt = findViewById(R.id.amt);
        dis_amt = findViewById(R.id.disamt);

        // The account list loads asynchronously. The spinner and ids stay empty until the response
        // arrives, and save() does nothing until the spinner is filled.
        try {
            getAccounts();
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The listener can refer to myCalendar before the field is assigned below, because it only
        // runs after the picker dialog is opened.
        final DatePickerDialog.OnDateSetListener dateListener =(view, year, monthOfYear, dayOfMonth) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel();
        };


        // myCalendar must exist before updateLabel formats it; starting from the current time
        // makes today the default date.
        myCalendar = Calendar.getInstance();

        updateLabel();

        // Each tap presets the picker to myCalendar, so reopening it shows the last chosen date.
        date.setOnClickListener(v -> new DatePickerDialog(Receipt.this, dateListener, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show());

    }

    /**
     * Formats as two-digit day, two-digit month and four-digit year separated by slashes, with the
     * month one above Calendar's zero-based index; Locale.US keeps Western digits whatever the
     * device locale.
     */
    private void updateLabel() {
        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        date.setText(sdf.format(myCalendar.getTime()));
    }


    /**
     * Returns early until the accounts response has filled the spinner. Amounts are stored exactly
     * as typed, so an empty field saves an empty string.
     */
    public void save(View view){
        if (spinner.getSelectedItem() == null) {
            return;
        }
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference receiptApp = database.getReference(company).child("receiptApp");

        // Relies on ids having been filled in the same order as the spinner's adapter.
        String accountid = ids.get(spinner.getSelectedItemPosition());
        Rec r = new Rec(date.getText().toString(), spinner.getSelectedItem().toString(), rec_amt.getText().toString(), dis_amt.getText().toString(), accountid);

        // push() creates a new unique child key on each call, so saving twice stores two separate
        // receipts; the write completes asynchronously and the dialog is shown without waiting for
        // it.
        receiptApp.push().setValue(r);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Saved!")
                .setTitle("Success!");

        // Printing rebuilds its output from the on-screen fields, not from the pushed Rec.
        AlertDialog dialog = builder.setPositiveButton("Print Receipt", (DialogInterface dialog1, int which) -> {
            createPDF();
        }).create();
        dialog.show();
    }



    /**
     * Firebase maps each public field to a child key of the same name, so the stored key is
     * accoundid exactly as spelled.
     */
    public static class Rec {
        public String date;
        public String name;
        public String rec_amt;
        public String dis_amt;
        public String accoundid;


        public Rec(String date, String name, String rec_amt, String dis_amt, String accoundid){
            this.date = date;
            this.name = name;
            this.rec_amt = rec_amt;
            this.dis_amt = dis_amt;
            this.accoundid = accoundid;

        }
    }

    /**
     * Builds the REST URL with the stored token as the database host name and the company id as
     * the first path segment, then fetches accounts.json. Throws JSONException before any request
     * is queued if the stored company is not valid JSON.
     */
    void getAccounts() throws JSONException {
        RequestQueue queue = Volley.newRequestQueue(this);
        SharedPreferences sharedPref = getSharedPreferences("PelroTia", Context.MODE_PRIVATE);

        String token = sharedPref.getString("token", null);
        String company = sharedPref.getString("company", null);
        JSONObject companyJson = new JSONObject(company);

        String url ="https://"+token+".firebaseio.com/"+companyJson.getString("companyid")+"/accounts.json";
        // Volley delivers this callback on the main thread, so it can set the spinner's adapter
        // directly.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                (String response) -> {

                        Log.w("Response", url);

                    ArrayList<String> names = new ArrayList<String>();
                    // ids is replaced rather than appended, so a repeated response does not
                    // duplicate entries.
                    ids = new ArrayList<>();
                    try {
                        JSONObject data = new JSONObject(response);
                        // Each top-level key is one account object; names and ids grow in the same
                        // pass so their indices match. A missing accountname or accountid jumps to
                        // the catch, skipping setAdapter, so the spinner keeps its previous
                        // contents.
                        Iterator<String> iter = data.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            JSONObject account = data.getJSONObject(key);
                            names.add(account.getString("accountname"));
                            ids.add(account.getString("accountid"));
                        }

                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(Receipt.this, android.R.layout.simple_spinner_item, names);

                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    spinner.setAdapter(dataAdapter);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, (VolleyError error) -> Log.e("Error", error.toString()));

        queue.add(stringRequest);
    }


    /**
     * The WebView handed to printJob, set again in onPageFinished.
     */
    private WebView mWebView;
    ArrayList<PrintJob> printJobs;

    /**
     * Needs a selected account; it is reached from the dialog that save only shows after its
     * spinner check passed.
     */
    public void createPDF(){

        String DateTxt = "                            "+ date.getText().toString() + "\n" ;
        String NameTxt = "                            "+ spinner.getSelectedItem().toString() + "\n";
        String AmountTxt = "                            "+ rec_amt.getText().toString() + "\n";
        String DiscountTxt = "                            "+ dis_amt.getText().toString() + "\n";
        String HTML = "<html>\n" +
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
                "                        <th>\n"+
                DateTxt +
                "                        </th>\n" +
                "                    </tr>" +
                "<tr style=\"border: 1px solid #6058a6; \">" +
                "                        <th>\n" +
                "                            Name\n" +
                "                        </th>\n" +
                "                        <th>\n"+
                NameTxt+
                "                        </th>\n" +
                "                    </tr>" +
                "<tr style=\"border: 1px solid #6058a6; \">" +
                "                        <th>\n" +
                "                            Receipt Amount\n" +
                "                        </th>\n" +
                "                        <th>\n"+
                AmountTxt+
                "                        </th>\n" +
                "                    </tr>"+
                "<tr style=\"border: 1px solid #6058a6; \">" +
                "                        <th>\n" +
                "                            Discount Amount\n" +
                "                        </th>\n" +
                "                        <th>\n"+
                DiscountTxt +
                "                        </th>\n" +
                "                    </tr>";


        doWebViewPrint(HTML);
    }


    /**
     * A new WebView is created for each print. printJob is called from onPageFinished because an
     * adapter taken from a page still loading would print without its content.
     */
    private void doWebViewPrint(String html) {
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView handle any navigation itself.
                return false;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("Webview", "page finished loading " + url);
                mWebView = view;
                printJob();
            }
        });
        // A null base URL loads the string as page content directly.
        webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
        mWebView = webView;
    }


    void printJob(){
        // Recreated on every call, so the list only holds the latest job.
        printJobs = new ArrayList<>();
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
        String jobName = getString(R.string.app_name) + " Document";
        PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter(jobName);
        // Opens the system print dialog with default attributes, where the user picks a printer or
        // destination.
        PrintJob printJob = printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
        printJobs.add(printJob);
    }
}
