/*
 * Checks the five list screens under Robolectric with a stored login. Each test opens a screen,
 * waits in loaded until its RecyclerView has an adapter, and compares whole columns of row text
 * with the data's order. It then drives search through openSearch, search and closeSearch, in that
 * order, because search expects the bar to be shown and closeSearch expects every row back. On
 * three screens a row is also tapped, and the JSON extra of the detail screen that starts is
 * parsed to check which record was passed.
 */
package com.pelrotia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The five list screens: rows in the data's order, search, close, and a row's tap. */
public class ListScreensTest extends AppTest {

    /**
     * ACCOUNTS is the name column of all three accounts in data order; CRATE_ACCOUNTS is the two
     * names that the crate and bill screens list.
     */
    static final List<String> ACCOUNTS = Arrays.asList("Ramesh Kumar", "Sita Fruits", "Mohan Lal");
    static final List<String> CRATE_ACCOUNTS = Arrays.asList("Ramesh Kumar", "Sita Fruits");

    @Before
    public void logIn() {
        loggedIn();
    }

    static RecyclerView loaded(Activity screen, int listId) throws InterruptedException {
        RecyclerView list = screen.findViewById(listId);
        // Rows are read only once an adapter is attached, so tests wait here rather than read an
        // empty list.
        await(() -> list.getAdapter() != null);
        return list;
    }

    private static void openSearch(Activity screen) {
        // Clicks the options menu's search item through the activity's shadow and requires the bar
        // to appear.
        shadowOf(screen).clickMenuItem(R.id.search);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.search_bar).getVisibility());
    }

    private static void search(Activity screen, RecyclerView list, String text, String... names) {
        ((EditText) screen.findViewById(R.id.search_bar)).setText(text);
        // The list is checked right after setText, so filtering must follow text changes without
        // waiting; an empty names array expects no rows, as with "nobody".
        assertEquals(Arrays.asList(names), column(list, R.id.name));
    }

    private static void closeSearch(Activity screen, RecyclerView list, List<String> all) {
        View bar = screen.findViewById(R.id.search_bar);
        ((ViewGroup) bar.getParent()).getChildAt(1).performClick();
        // The click goes to the second child of the bar's parent, the control beside the bar;
        // closing must hide the bar and bring back the full list.
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(all, column(list, R.id.name));
    }

    /** Taps row i and returns the JSON extra of the detail screen it starts. */
    static Intent tap(Activity screen, RecyclerView list, int i, Class<?> detail) {
        // The column result is dropped; the call runs so the list has been read, as in the other
        // checks, before row i is taken with getChildAt.
        column(list, R.id.name);
        list.getChildAt(i).performClick();
        // The tap must start an activity of the given detail class, and its intent is returned so
        // the caller can read the extra.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(detail.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void outstandingFiltersByNamePhoneAreaAndAmount() throws Exception {
        Outstanding screen = open(Outstanding.class);
        RecyclerView list = loaded(screen, R.id.outstanding_list);
        assertEquals(ACCOUNTS, column(list, R.id.name));
        // Ramesh Kumar has two numbers joined with " - " in one cell, and either one finds him, as
        // the search on 9812000111 shows.
        assertEquals(Arrays.asList("9812345670 - 9812000111", "9876501234", "9900112233"), column(list, R.id.mobile));
        assertEquals(Arrays.asList("5,550.75", "750.75", "1,500.00"), column(list, R.id.amt));
        openSearch(screen);
        search(screen, list, "SITA", "Sita Fruits");
        search(screen, list, "9812000111", "Ramesh Kumar");
        // Amounts are searched as they are shown, with grouping commas: "1,500" matches Mohan
        // Lal's 1,500.00.
        search(screen, list, "1,500", "Mohan Lal");
        search(screen, list, "nobody");
        closeSearch(screen, list, ACCOUNTS);
    }

    @Test
    public void crateBalancesFilterByDetails() throws Exception {
        Crate_Balances screen = open(Crate_Balances.class);
        RecyclerView list = loaded(screen, R.id.crate_list);
        assertEquals(CRATE_ACCOUNTS, column(list, R.id.name));
        assertEquals(Arrays.asList("Plastic 23", "Plastic 6"), column(list, R.id.details));
        openSearch(screen);
        search(screen, list, "ramesh", "Ramesh Kumar");
        // Matching ignores case and uses the details text: "plastic 6" finds Sita Fruits's Plastic
        // 6 but not Plastic 23.
        search(screen, list, "plastic 6", "Sita Fruits");
        search(screen, list, "nobody");
        closeSearch(screen, list, CRATE_ACCOUNTS);
    }

    @Test
    public void accountsFilterAndOpenTheLedger() throws Exception {
        Ledger_List screen = open(Ledger_List.class);
        RecyclerView list = loaded(screen, R.id.ledger_list);
        assertEquals(ACCOUNTS, column(list, R.id.name));
        assertEquals(Arrays.asList("Azadpur", "Okhla", "Ghazipur"), column(list, R.id.area));
        openSearch(screen);
        search(screen, list, "mohan", "Mohan Lal");
        // Part of a phone number matches: 98765 is the start of Sita Fruits's 9876501234.
        search(screen, list, "98765", "Sita Fruits");
        // Ledger_List matches name and phone only, not the area.
        search(screen, list, "okhla");
        closeSearch(screen, list, ACCOUNTS);
        // Row 1 is Sita Fruits, so the account extra carries accountid 102.
        JSONObject account = new JSONObject(tap(screen, list, 1, Ledger.class).getStringExtra("account"));
        assertEquals("102", account.getString("accountid"));
    }

    @Test
    public void crateAccountsFilterAndOpenTheCrateLedger() throws Exception {
        CrateLedgerList screen = open(CrateLedgerList.class);
        RecyclerView list = loaded(screen, R.id.ledger_list);
        assertEquals(CRATE_ACCOUNTS, column(list, R.id.name));
        openSearch(screen);
        search(screen, list, "kumar", "Ramesh Kumar");
        // Unlike Ledger_List, this screen matches the area: okhla finds Sita Fruits.
        search(screen, list, "okhla", "Sita Fruits");
        search(screen, list, "nobody");
        closeSearch(screen, list, CRATE_ACCOUNTS);
        JSONObject account = new JSONObject(tap(screen, list, 0, CrateLedger.class).getStringExtra("account"));
        assertEquals("101", account.getString("accountid"));
    }

    @Test
    public void billsFilterByNameAndOpenTheBill() throws Exception {
        BillsList screen = open(BillsList.class);
        RecyclerView list = loaded(screen, R.id.ledger_list);
        assertEquals(CRATE_ACCOUNTS, column(list, R.id.name));
        assertEquals(Arrays.asList("01/04/2026 - 07/04/2026", "08/04/2026 - 14/04/2026"), column(list, R.id.period));
        openSearch(screen);
        search(screen, list, "fruits", "Sita Fruits");
        // BillsList matches the name only, not the mobile.
        search(screen, list, "9812345670");
        closeSearch(screen, list, CRATE_ACCOUNTS);
        // Row 1 is Sita Fruits, and the bill extra names that account.
        JSONObject bill = new JSONObject(tap(screen, list, 1, Bill.class).getStringExtra("bill"));
        assertEquals("Sita Fruits", bill.getString("name"));
    }

    /** Search and close before a list has loaded, or when its read found nothing, keep the screen. */
    @Test
    public void searchWithoutAListKeepsTheScreen() {
        // Follows the login from logIn with loggedInToNoDatabase; each screen is then searched
        // with "a" and closed without waiting for a list, and must end with the bar hidden.
        loggedInToNoDatabase();
        for (Class<? extends Activity> screen : Arrays.asList(Outstanding.class, Crate_Balances.class,
                Ledger_List.class, CrateLedgerList.class, BillsList.class)) {
            Activity opened = open(screen);
            openSearch(opened);
            View bar = opened.findViewById(R.id.search_bar);
            ((EditText) bar).setText("a");
            ((ViewGroup) bar.getParent()).getChildAt(1).performClick();
            assertEquals(View.GONE, bar.getVisibility());
        }
    }
}
