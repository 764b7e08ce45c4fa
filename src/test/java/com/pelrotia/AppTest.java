package com.pelrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrotia.ui.login.LoginActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the screens under Robolectric against the database stand-in (stubs/), which serves
 * stubs/database.json for the token "trader-demo" and which DatabaseListener starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String TOKEN = "trader-demo";
    static final String COMPANY = "{\"companyid\":\"C001\",\"companyname\":\"Green Valley Traders\"}";
    static final String DATABASE = "https://" + TOKEN + ".firebaseio.com/";

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("PelroTia", Context.MODE_PRIVATE);
    }

    /** What the login stores. */
    static void loggedIn() {
        prefs().edit().putString("token", TOKEN).putString("company", COMPANY).commit();
    }

    /** Logged in, with a token whose database the stand-in does not hold: every read answers null. */
    static void loggedInToNoDatabase() {
        loggedIn();
        prefs().edit().putString("token", "no-such-db").commit();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Runs the main looper, where Volley hands its answers, until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The text of view id in every row, laid out whole. */
    static List<String> column(RecyclerView list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The HTML that createPDF last loaded into its print WebView, or null. */
    static String printed(Activity screen) {
        WebView webView = ReflectionHelpers.getField(screen, "mWebView");
        return webView == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** Logout from the screen's menu: both values gone, the login form next. */
    static void assertLogsOut(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.logout);
        assertEquals(null, prefs().getString("token", null));
        assertEquals(null, prefs().getString("company", null));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertFalse(open(LoginActivity.class).isFinishing());
    }

    static String read(String path) throws Exception {
        try (InputStream in = new URL(DATABASE + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
