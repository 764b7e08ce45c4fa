/*
 * Opens Dashboard with the stored login values and checks that the welcome text shows the company
 * name. It then clicks every Button that sits beside the welcome view and records the screen each
 * click starts.
 */
package com.pelrotia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DashboardTest extends AppTest {

    @Test
    public void eachButtonOpensItsScreen() {
        loggedIn();
        Dashboard dashboard = open(Dashboard.class);
        assertEquals("Green Valley Traders", text(dashboard, R.id.welcome));
        ViewGroup root = (ViewGroup) dashboard.findViewById(R.id.welcome).getParent();
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            // Buttons are collected in layout order, so reordering or adding buttons in the layout
            // changes the expected list below.
            if (root.getChildAt(i) instanceof Button) {
                root.getChildAt(i).performClick();
                // getNextStartedActivity removes the intent it returns, so each click's screen is
                // read once.
                opened.add(shadowOf(dashboard).getNextStartedActivity().getComponent().getShortClassName());
            }
        }
        assertEquals(Arrays.asList(".Outstanding", ".Crate_Balances", ".Ledger_List", ".CrateLedgerList",
                ".BillsList", ".Receipt", ".CrateReceive"), opened);
    }
}
