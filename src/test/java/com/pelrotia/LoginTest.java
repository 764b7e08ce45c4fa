/*
 * Tests the login screen under Robolectric. The package's launch intent opens it. A known token
 * stores the token and company in shared preferences and starts Dashboard with a welcome toast,
 * while a blank or unknown token stores nothing and starts nothing. A stored login skips the form,
 * and logging out from the dashboard, a list and a detail screen is checked through assertLogsOut.
 */
package com.pelrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.pelrotia.ui.login.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    /** The start: the manifest's launcher, with nothing stored, shows the login form. */
    @Test
    public void launcherShowsLoginForm() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pelrotia");
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = open(LoginActivity.class, launch);
        assertEquals(View.VISIBLE, login.findViewById(R.id.token).getVisibility());
        // With nothing stored, the form stays up and the activity does not finish.
        assertFalse(login.isFinishing());
    }

    private LoginActivity logIn(String token) {
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.token)).setText(token);
        // logIn types the token and presses login; the answer can come later, so callers wait with
        // await where they need it.
        login.findViewById(R.id.login).performClick();
        return login;
    }

    @Test
    public void loginStoresCompanyAndOpensDashboard() throws Exception {
        LoginActivity login = logIn(TOKEN);
        // Finishing marks the end of a successful login, so the checks after it see the stored
        // values and the started Dashboard.
        await(login::isFinishing);
        assertEquals(TOKEN, prefs().getString("token", null));
        JSONObject company = new JSONObject(prefs().getString("company", null));
        assertEquals("C001", company.getString("companyid"));
        assertEquals("Welcome Green Valley Traders", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
        // Opening Dashboard with the intent that login started shows the company name, the toast's
        // text without "Welcome".
        assertEquals("Green Valley Traders", text(open(Dashboard.class, next), R.id.welcome));
    }

    @Test
    public void emptyTokenIsRefusedOnTheField() {
        // Whitespace alone counts as empty: the field gets an error, no token is stored and no
        // screen is started.
        LoginActivity login = logIn("  ");
        assertNotNull(((EditText) login.findViewById(R.id.token)).getError());
        assertNull(prefs().getString("token", null));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** The stand-in answers null for a database it does not hold. */
    @Test
    public void unknownTokenStoresNothing() throws Exception {
        LoginActivity login = logIn("no-such-db");
        // The failure is reported only by a toast, so the test waits for one before checking that
        // nothing was stored and that login stays open.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No company found for this token", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("token", null));
        assertNull(prefs().getString("company", null));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void storedLoginGoesStraightToDashboard() {
        loggedIn();
        LoginActivity login = open(LoginActivity.class);
        // With a login already stored, LoginActivity finishes on opening and starts Dashboard
        // without showing the form.
        assertTrue(login.isFinishing());
        assertEquals(Dashboard.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutFromDashboardListAndDetailShowsTheForm() {
        // Ledger reads its account from a JSON string extra, so the intent carries one, as a tap
        // on Ledger_List does.
        Intent ledger = new Intent(RuntimeEnvironment.getApplication(), Ledger.class)
                .putExtra("account", "{\"accountid\":\"101\",\"accountname\":\"Ramesh Kumar\"}");
        // loggedIn is repeated before each screen, so each logout check starts from a stored
        // login.
        loggedIn();
        assertLogsOut(open(Dashboard.class));
        loggedIn();
        assertLogsOut(open(Outstanding.class));
        loggedIn();
        assertLogsOut(open(Ledger.class, ledger));
    }
}
