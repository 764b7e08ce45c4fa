/*
 * Fills in Receipt and CrateReceive, presses the form's save button and reads the written node
 * back over the database's REST API to compare the stored record. The Success dialog's button is
 * then pressed and the printed slip is checked for each entered value. The spinners fill from
 * reads made when the screen opens, so items waits for their adapters first. A token with no
 * database checks that save then writes nothing and shows no dialog.
 */
package com.pelrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Receipt and CrateReceive: save through the Firebase SDK stand-in, then print the slip. */
public class EntryScreensTest extends AppTest {

    @Before
    public void logIn() {
        loggedIn();
    }

    private static List<String> items(Spinner spinner) throws InterruptedException {
        // The spinner adapter is only set once its read answers.
        await(() -> spinner.getAdapter() != null);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i).toString());
        }
        return items;
    }

    /** Today by default; the picker's date once picked. */
    private static void pickDate(Activity screen) {
        EditText date = screen.findViewById(R.id.date);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date()), date.getText().toString());
        date.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, so 11 shows as 12 in the field.
        picker.updateDate(2026, 11, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper lets the date-set callback run before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05/12/2026", date.getText().toString());
    }

    private static void save(Activity screen) {
        ViewGroup form = (ViewGroup) screen.findViewById(R.id.date).getParent();
        // Save is taken to be the last child of the date field's parent; moving it in the layout
        // breaks this helper.
        form.getChildAt(form.getChildCount() - 1).performClick();
    }

    /** The children of a node of the stand-in, read back over its REST API, in order. */
    private static List<JSONObject> children(String node) throws Exception {
        // Records are read under the company's id, C001 in the stored company.
        String body = read("C001/" + node + ".json");
        List<JSONObject> children = new ArrayList<>();
        // The REST API answers "null" for a node that does not exist, which gives an empty list
        // here.
        if (!body.equals("null")) {
            JSONObject all = new JSONObject(body);
            for (Iterator<String> keys = all.keys(); keys.hasNext(); ) {
                children.add(all.getJSONObject(keys.next()));
            }
        }
        return children;
    }

    /** The Success dialog's button prints a slip of what was entered. */
    private static String printSlip(Activity screen) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Success!", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Whitespace is collapsed to single spaces so the checks can match cells regardless of the
        // HTML's line breaks.
        return printed(screen).replaceAll("\\s+", " ");
    }

    @Test
    public void receiptIsSavedTwiceAndPrinted() throws Exception {
        Receipt receipt = open(Receipt.class);
        Spinner name = receipt.findViewById(R.id.name);
        assertEquals(ListScreensTest.ACCOUNTS, items(name));
        pickDate(receipt);
        name.setSelection(1);
        ((EditText) receipt.findViewById(R.id.amt)).setText("1500");
        ((EditText) receipt.findViewById(R.id.disamt)).setText("25");
        // The server runs for the whole test run, so earlier tests may already have added records;
        // counts are compared against this start value.
        int before = children("receiptApp").size();
        save(receipt);
        List<JSONObject> saved = children("receiptApp");
        // Exactly one record is added per save, and the test takes the child at index before to be
        // the new one.
        assertEquals(before + 1, saved.size());
        assertEquals(new JSONObject("{\"date\":\"05/12/2026\",\"name\":\"Sita Fruits\",\"rec_amt\":\"1500\","
                + "\"dis_amt\":\"25\",\"accoundid\":\"102\"}").toString(), saved.get(before).toString());
        // Saving the same form again adds a second record; nothing blocks duplicates.
        save(receipt);
        assertEquals(before + 2, children("receiptApp").size());
        String slip = printSlip(receipt);
        for (String cell : Arrays.asList("Date </th> <th> 05/12/2026", "Name </th> <th> Sita Fruits",
                "Receipt Amount </th> <th> 1500", "Discount Amount </th> <th> 25")) {
            assertTrue(slip, slip.contains(cell));
        }
    }

    @Test
    public void cratesReceivedAreSavedAndPrinted() throws Exception {
        CrateReceive receive = open(CrateReceive.class);
        Spinner name = receive.findViewById(R.id.name);
        Spinner type = receive.findViewById(R.id.type);
        assertEquals(ListScreensTest.ACCOUNTS, items(name));
        assertEquals(Arrays.asList("Plastic", "Wooden"), items(type));
        pickDate(receive);
        // Only the crate type is changed; the name stays at the first account, and the saved
        // record carries that account's id and the chosen type's id.
        type.setSelection(1);
        ((EditText) receive.findViewById(R.id.qty)).setText("7");
        int before = children("crateReceiveApp").size();
        save(receive);
        List<JSONObject> saved = children("crateReceiveApp");
        assertEquals(before + 1, saved.size());
        assertEquals(new JSONObject("{\"date\":\"05/12/2026\",\"name\":\"Ramesh Kumar\",\"type\":\"Wooden\","
                + "\"qty\":\"7\",\"accountid\":\"101\",\"cratetypeid\":\"2\"}").toString(), saved.get(before).toString());
        String slip = printSlip(receive);
        for (String cell : Arrays.asList("Date </th> <th> 05/12/2026", "Name </th> <th> Ramesh Kumar",
                "Crate Type </th> <th> Wooden", "Qty </th> <th> 7")) {
            assertTrue(slip, slip.contains(cell));
        }
    }

    /** Save before the lists have loaded, or when a read found nothing, saves nothing. */
    @Test
    public void saveWithoutTheListsSavesNothing() throws Exception {
        // With this token the name and type lists never load.
        loggedInToNoDatabase();
        int receipts = children("receiptApp").size();
        int crates = children("crateReceiveApp").size();
        save(open(Receipt.class));
        save(open(CrateReceive.class));
        // No Success dialog means save stopped before writing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The record counts, read from the test database, are unchanged.
        assertEquals(receipts, children("receiptApp").size());
        assertEquals(crates, children("crateReceiveApp").size());
    }
}
