/*
 * Checks AppCommon's shared helpers under Robolectric: store prices that load once the app reaches
 * the foreground and are released when it goes to the background, price formatting and discounts,
 * request signing as the test server verifies it, the yesterday check, and the dialog helpers. The
 * store test rebuilds the process lifecycle by hand, so the only observers notified are those of
 * the freshly created application.
 */
package com.rennerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.loopj.android.http.RequestParams;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class AppCommonTest {
    private CommonApplication app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.setUp();
    }

    @Test
    public void foregroundReadsTheStoreAndBackgroundReleasesIt() throws Exception {
        TestHost.registerStore(app);
        // The host starts the lifecycle provider; observers of earlier tests' applications are dropped
        Field registry = ProcessLifecycleOwner.class.getDeclaredField("mRegistry");
        registry.setAccessible(true);
        registry.set(ProcessLifecycleOwner.get(), new LifecycleRegistry(ProcessLifecycleOwner.get()));
        // onCreate runs after the reset, so its observers register on the new registry; the
        // content provider then starts lifecycle tracking.
        app.onCreate();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.rennerex.app.lifecycle-process");

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Showing the home screen brings the process to the foreground, and the test waits until
        // storeReady is set before reading the prices.
        TestHost.waitFor("the store", () -> AppCommon.storeReady);
        assertEquals("$10.00", AppCommon.product1Price);
        assertEquals("$48.00", AppCommon.product2Price);
        assertEquals("$72.00", AppCommon.product3Price);
        assertEquals("$8.00", AppCommon.product2MonthlyPrice);
        assertEquals("$6.00", AppCommon.product3MonthlyPrice);
        // Against the $10.00 one-off price, $48.00 for six months is 20% under $60 and $72.00 for
        // twelve is 40% under $120.
        assertEquals(20, AppCommon.product2Discount);
        assertEquals(40, AppCommon.product3Discount);
        assertNotNull(AppCommon.billingService);

        home.pause().stop();
        // ProcessLifecycleOwner reports the process as stopped only after a delay, so the test
        // idles past it before checking that the billing service is released and its connection
        // unbound.
        TestHost.idle(1500);
        assertNull(AppCommon.billingService);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void monthlyPriceAndDiscount() {
        // Amounts are in micros: 48,000,000 / 6 = 8,000,000, shown as $8.00; 20,000,000 / 12 =
        // 1,666,666, rounded to €1.67.
        assertEquals("$8.00", AppCommon.formatPrice(48_000_000L / 6, "USD"));
        assertEquals("€1.67", AppCommon.formatPrice(20_000_000L / 12, "EUR"));
        // 10,000,000 × 6 = 60,000,000, and 48,000,000 is 20% under that; 2.99 × 12 = 35.88 against
        // 23.99 gives 33; a total equal to the monthly cost, or a zero monthly price, gives 0.
        assertEquals(20, AppCommon.discount(10_000_000L, 48_000_000L, 6));
        assertEquals(33, AppCommon.discount(2_990_000L, 23_990_000L, 12));
        assertEquals(0, AppCommon.discount(10_000_000L, 60_000_000L, 6));
        assertEquals(0, AppCommon.discount(0, 48_000_000L, 6));
    }

    @Test
    public void signedRequestsPassTheApiCheckAndTamperedOnesFail() throws Exception {
        RequestParams params = new RequestParams();
        params.put("action", "recover");
        params.put("bundle_id", "com.rennerex.app");
        params.put("bundle_version", "1.0");
        // The email holds a space, +, &, = and a non-ASCII letter, so the signature is checked on
        // characters that URL encoding changes.
        params.put("email", "a b+c&d=é@mail.example");
        // signParams must leave any hash already in the params out, so signing again after adding
        // one gives the same value.
        String hash = AppCommon.signParams(params);
        params.put("hash", "ignored");
        assertEquals(hash, AppCommon.signParams(params));

        String[] request = {"action", "recover", "bundle_id", "com.rennerex.app", "bundle_version", "1.0", "email", "a b+c&d=é@mail.example", "hash", hash};
        // A correctly signed request passes the server's check and fails only because the email is
        // unknown; changing the email (index 7) after signing gives badhash instead.
        assertEquals("notfound", TestHost.post("https://api.example/app/api.php", request).getString("response"));
        request[7] = "other@mail.example";
        assertEquals("badhash", TestHost.post("https://api.example/app/api.php", request).getString("response"));
    }

    @Test
    public void yesterdayEndsAtLocalMidnight() {
        ZoneId zone = ZoneId.systemDefault();
        // The app's clock is the host's (Robolectric's)
        LocalDate now = Instant.ofEpochMilli(ShadowSystem.currentTimeMillis()).atZone(zone).toLocalDate();
        long today = now.atStartOfDay(zone).toInstant().toEpochMilli();
        long yesterday = now.minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        // The window runs from the start of yesterday, inclusive, to the start of today,
        // exclusive; one millisecond outside either end fails.
        assertTrue(AppCommon.isYesterday(today - 1));
        assertTrue(AppCommon.isYesterday(yesterday));
        assertFalse(AppCommon.isYesterday(today));
        assertFalse(AppCommon.isYesterday(yesterday - 1));
    }

    @Test
    public void dialogButtonsRunTheirActions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> ran = new ArrayList<>();
        // A null action still lets the confirm button close the dialog.
        SweetAlertDialog plain = AppCommon.showPrettyDialog(activity, "Title", "Text", "OK", null);
        TestHost.tapDialog(cn.pedant.SweetAlert.R.id.confirm_button);
        assertFalse(plain.isShowing());

        AppCommon.showPrettyDialog(activity, "Title", "Text", "OK", () -> ran.add("ok"));
        TestHost.tapDialog(cn.pedant.SweetAlert.R.id.confirm_button);
        SweetAlertDialog choice = AppCommon.showPrettyDialogThreeButtons(activity, "Title", "Text", "Yes", () -> ran.add("yes"), "No", () -> ran.add("no"));
        // Cancel on the two-choice dialog runs only the second action, so the list ends as ok then
        // no.
        TestHost.tapDialog(cn.pedant.SweetAlert.R.id.cancel_button);
        assertFalse(choice.isShowing());
        assertEquals(List.of("ok", "no"), ran);

        SweetAlertDialog loading = AppCommon.showLoadingDialog(activity);
        assertTrue(loading.isShowing());
        AppCommon.dismissDialog(loading);
        assertFalse(loading.isShowing());
        // Dismissing null must not throw.
        AppCommon.dismissDialog(null);
    }
}
