/*
 * Reaches Ledger, CrateLedger and Bill the way a user does: it opens the list screen, taps a row,
 * then opens the detail screen with the intent that the tap started. Once the Volley read has set
 * the entries adapter, each test checks the rows, the header texts and the totals against the test
 * database. Printing goes through the menu; the table cells of the loaded HTML are then pulled out
 * and matched row by row. On-screen totals are plain double strings, while the printed entry rows
 * show amounts with grouping and two decimals.
 */
package com.pelrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrotia.adapters.BillDetailAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The three detail screens, opened as their list screens open them, and their printouts. */
public class DetailScreensTest extends AppTest {

    @Before
    public void logIn() {
        // Every screen reads the stored token and company when it starts, so they must be in place
        // before any open.
        loggedIn();
    }

    /** The detail screen that tapping row i of the list screen starts, once its entries are in. */
    private static <T extends Activity> T openFrom(Class<? extends Activity> listScreen, int listId, int i,
                                                   Class<T> detail) throws InterruptedException {
        Activity screen = open(listScreen);
        // loaded waits for the list rows and tap clicks row i, returning the intent aimed at the
        // detail screen, so the extras are exactly what the app passes.
        Intent intent = ListScreensTest.tap(screen, ListScreensTest.loaded(screen, listId), i, detail);
        T opened = open(detail, intent);
        // Bill keeps its entries in billdetail, the two ledgers in ledger.
        RecyclerView entries = opened.findViewById(detail == Bill.class ? R.id.billdetail : R.id.ledger);
        // The adapter is only set once the read answers, so a non-null adapter marks the entries
        // as loaded.
        await(() -> entries.getAdapter() != null);
        return opened;
    }

    /** The text of every table cell of the HTML that the print item loads. */
    private static List<String> print(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.print);
        List<String> cells = new ArrayList<>();
        // The lazy group together with DOTALL stops each cell at its own closing tag even across
        // line breaks, and the surrounding \s* trims spaces from the cell text.
        Matcher cell = Pattern.compile("<th>\\s*(.*?)\\s*</th>", Pattern.DOTALL).matcher(printed(screen));
        while (cell.find()) {
            cells.add(cell.group(1));
        }
        // The page has loaded: on to the system print service.
        WebView webView = ReflectionHelpers.getField(screen, "mWebView");
        // Signalling that the page has finished by hand starts the print job that the screen waits
        // for.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
        return cells;
    }

    private static void assertRow(List<String> cells, String... row) {
        // indexOfSubList requires the cells to appear next to each other and in order, so a row
        // only matches as a whole.
        assertTrue(cells + " lacks " + Arrays.toString(row), Collections.indexOfSubList(cells, Arrays.asList(row)) >= 0);
    }

    /** Logout neither prints nor throws; it opens the login form. */
    private static void assertLogoutPrintsNothing(Activity screen) {
        // If logout reached the print path it would set a new WebView; keeping the same reference
        // shows it did not.
        WebView printedBefore = ReflectionHelpers.getField(screen, "mWebView");
        assertLogsOut(screen);
        assertSame(printedBefore, ReflectionHelpers.getField(screen, "mWebView"));
    }

    @Test
    public void ledgerShowsTotalsAndPrintsThem() throws Exception {
        Ledger ledger = openFrom(Ledger_List.class, R.id.ledger_list, 1, Ledger.class);
        assertEquals(Arrays.asList("02/04/2026", "08/04/2026", "12/04/2026"),
                column(ledger.findViewById(R.id.ledger), R.id.dt));
        assertEquals("Sita Fruits", text(ledger, R.id.name));
        assertEquals("From:- 02/04/2026", text(ledger, R.id.fromdt));
        assertEquals("To:- 12/04/2026", text(ledger, R.id.todt));
        // dr: 0 + 425075 + 0 hundredths = 4250.75; cr: 150000 + 0 + 200000 = 3500.0;
        // closing balance: the last bal, 75075 hundredths = 750.75.
        assertEquals("4250.75", text(ledger, R.id.dtotal));
        assertEquals("3500.0", text(ledger, R.id.ctotal));
        assertEquals("750.75", text(ledger, R.id.total));
        List<String> cells = print(ledger);
        // Entry rows print dr, cr and bal as grouped two-decimal amounts, for example 4250.75
        // printed as 4,250.75.
        assertRow(cells, "02/04/2026", "Opening", "0.00", "1,500.00", "-1,500.00");
        assertRow(cells, "08/04/2026", "Sale", "4,250.75", "0.00", "2,750.75");
        assertRow(cells, "12/04/2026", "Receipt", "0.00", "2,000.00", "750.75");
        // The Total row leaves the type cell empty and reuses the on-screen total strings
        // unformatted.
        assertRow(cells, "Total", "", "4250.75", "3500.0", "750.75");
        // A single print job, started by the one onPageFinished call inside print.
        assertEquals(1, ledger.printJobs.size());
        assertLogoutPrintsNothing(ledger);
    }

    @Test
    public void ledgerSkipsEmptyDebitsAndCredits() throws Exception {
        // Row 0 has empty debit and credit cells; the expected totals show that empty cells count
        // as zero rather than breaking the sum.
        Ledger ledger = openFrom(Ledger_List.class, R.id.ledger_list, 0, Ledger.class);
        // dr: 500000 + 235050 + 120025 hundredths (one empty) = 8550.75; cr: 300000 (three empty).
        assertEquals("8550.75", text(ledger, R.id.dtotal));
        assertEquals("3000.0", text(ledger, R.id.ctotal));
        assertEquals("5550.75", text(ledger, R.id.total));
    }

    @Test
    public void ledgerReadsAmountsWithoutTwoDecimals() throws Exception {
        // Row 2 holds amounts with a grouping comma and without two decimals, and the totals show
        // these are still parsed.
        Ledger ledger = openFrom(Ledger_List.class, R.id.ledger_list, 2, Ledger.class);
        // dr "1,200.5"; cr "200"; closing balance "1,000.5".
        assertEquals("1200.5", text(ledger, R.id.dtotal));
        assertEquals("200.0", text(ledger, R.id.ctotal));
        assertEquals("1000.5", text(ledger, R.id.total));
    }

    /** Print before a ledger has loaded, or when its read found nothing, prints nothing. */
    @Test
    public void printWithoutEntriesPrintsNothing() {
        // Reads against this token answer null, so the entries never arrive.
        loggedInToNoDatabase();
        for (Class<? extends Activity> screen : Arrays.asList(Ledger.class, CrateLedger.class)) {
            // The account extra is a JSON string, the same shape the list screens hand over.
            Activity opened = open(screen, new Intent(RuntimeEnvironment.getApplication(), screen)
                    .putExtra("account", "{\"accountid\":\"101\",\"accountname\":\"Ramesh Kumar\"}"));
            shadowOf(opened).clickMenuItem(R.id.print);
            // A null here means print created no WebView at all.
            assertNull(printed(opened));
        }
    }

    @Test
    public void crateLedgerShowsTotalsAndPrintsReceivedCrates() throws Exception {
        CrateLedger ledger = openFrom(CrateLedgerList.class, R.id.ledger_list, 0, CrateLedger.class);
        // An issue of 0 is shown as it stands, not dropped.
        assertEquals(Arrays.asList("20", "0", "15"), column(ledger.findViewById(R.id.ledger), R.id.issue));
        assertEquals("Ramesh Kumar", text(ledger, R.id.name));
        assertEquals("From:- 01/04/2026", text(ledger, R.id.fromdt));
        assertEquals("To:- 14/04/2026", text(ledger, R.id.todt));
        // issued 20 + 0 + 15 = 35; received 12 (two empty); balance: the last crbal, 23.
        assertEquals("35", text(ledger, R.id.itotal));
        // The issued total is shown as a whole number, while received and balance are shown as
        // doubles.
        assertEquals("12.0", text(ledger, R.id.rectotal));
        assertEquals("23.0", text(ledger, R.id.total));
        List<String> cells = print(ledger);
        // An empty received cell is printed empty, not as 0.
        assertRow(cells, "01/04/2026", "Issue", "RK", "20", "", "20");
        assertRow(cells, "06/04/2026", "Return", "RK", "0", "12", "8");
        assertRow(cells, "14/04/2026", "Issue", "RK", "15", "", "23");
        assertRow(cells, "Total", "", "", "35", "12.0", "23.0");
        assertLogoutPrintsNothing(ledger);
    }

    @Test
    public void crateLedgerSkipsEmptyIssues() throws Exception {
        // Row 1 of the crate list has one empty issue cell.
        CrateLedger ledger = openFrom(CrateLedgerList.class, R.id.ledger_list, 1, CrateLedger.class);
        // issued 10 (one empty); received 4; balance 6.
        assertEquals("10", text(ledger, R.id.itotal));
        assertEquals("4.0", text(ledger, R.id.rectotal));
        assertEquals("6.0", text(ledger, R.id.total));
    }

    @Test
    public void billShowsTotalsAndPrintsThem() throws Exception {
        Bill bill = openFrom(BillsList.class, R.id.ledger_list, 0, Bill.class);
        assertEquals(Arrays.asList("Apple", "Pear"), column(bill.findViewById(R.id.billdetail), R.id.item));
        assertEquals("Ramesh Kumar", text(bill, R.id.name));
        assertEquals("9812345670", text(bill, R.id.mobile));
        assertEquals("From:- 01/04/2026 - 07/04/2026", text(bill, R.id.fromdt));
        // net: 1625000 + 550050 hundredths = 21750.5; nug 10 + 5; kg 200 + 90; basic 16000 + 5400;
        // exp 250 + 100.
        assertEquals("21750.5", text(bill, R.id.total));
        assertEquals("15.0", text(bill, R.id.ntotal));
        assertEquals("290.0", text(bill, R.id.ktotal));
        assertEquals("21400.0", text(bill, R.id.btotal));
        assertEquals("350.0", text(bill, R.id.etotal));
        List<String> cells = print(bill);
        // Cells run item, nug, kg, price, per, basic, exp and net; only net is printed with
        // grouping and two decimals.
        assertRow(cells, "Apple", "10", "200", "80", "Kg", "16000", "250", "16,250.00");
        assertRow(cells, "Pear", "5", "90", "60", "Kg", "5400", "100", "5,500.50");
        // The Total row leaves price and per empty, since those are not summed.
        assertRow(cells, "Total", "15.0", "290.0", "", "", "21400.0", "350.0", "21750.5");
        assertLogoutPrintsNothing(bill);
    }

    @Test
    public void billSumsFractionsAsTheyStand() throws Exception {
        Bill bill = openFrom(BillsList.class, R.id.ledger_list, 1, Bill.class);
        // kg "120.5", exp "150.25", net "12,150.5".
        assertEquals("120.5", text(bill, R.id.ktotal));
        assertEquals("150.25", text(bill, R.id.etotal));
        assertEquals("12150.5", text(bill, R.id.total));
    }

    /** A recycled row keeps no expense or net amount of an earlier line when its own line has none. */
    @Test
    public void billLineWithoutExpenseOrNetShowsNone() throws Exception {
        // org.json accepts the unquoted keys and values used here; the second line has no exp or
        // netamt keys.
        BillDetailAdapter adapter = new BillDetailAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
                new JSONObject("{itm:Apple,nug:1,kg:2,price:3,per:Kg,basic:6,exp:1,netamt:7}"),
                new JSONObject("{itm:Pear,nug:1,kg:2,price:3,per:Kg,basic:6}")));
        // A single holder is made so that both lines are bound into the same views.
        BillDetailAdapter.MyViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 1);
        adapter.onBindViewHolder(row, 0);
        // Binding the second line into the holder used for the first mimics recycling, so the
        // assertions below require the bind to clear exp and net when the line has none.
        adapter.onBindViewHolder(row, 1);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.exp)).getText().toString());
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.net)).getText().toString());
    }
}
