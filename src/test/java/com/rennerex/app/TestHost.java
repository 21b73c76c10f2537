package com.rennerex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;


import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.billing.PlayBillingStandIn;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.PicassoProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the host for the tests: runs the API stand-in as its own process, talks to it as a second
 * client, starts the providers a device would start, and idles the main looper in bounded waits.
 */
final class TestHost {
    private static Process server;

    private TestHost() {
    }

    /** Starts the API stand-in once, resets its data and the app's shared state. */
    static CommonApplication setUp() throws Exception {
        if (server == null) {
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/api/ApiServer.java", "target/stubs/server.p12", "changeit")
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            String line = out.readLine();
            assertTrue("API stand-in did not start: " + line, "ApiServer ready".equals(line));
        }
        admin("action", "reset");
        // One process on a device: here the receivers of earlier tests' screens must go
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        CommonApplication app = (CommonApplication) RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.rennerex.app.com.squareup.picasso");
        new AppCommon(app);
        try {
            AppCommon.onAppPause();
        } catch (IllegalArgumentException e) {
            // bound by an earlier test's application
        }
        AppCommon.stopMatch();
        AppCommon.matchContent = null;
        AppCommon.myGender = 0;
        AppCommon.storeReady = false;
        new AppCommon(app);
        return app;
    }

    /** Hands the app the billing stand-in, as the Play Store would, with the app's three products. */
    static PlayBillingStandIn registerStore(CommonApplication app) {
        PlayBillingStandIn store = new PlayBillingStandIn(app);
        store.addProduct(app.getString(R.string.product1_sku), "1 month", 10_000_000L, "USD");
        store.addProduct(app.getString(R.string.product2_sku), "6 months", 48_000_000L, "USD");
        store.addProduct(app.getString(R.string.product3_sku), "1 year", 72_000_000L, "USD");
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.android.vending", "BillingService"), store);
        return store;
    }

    /** Idles the main looper (and its clock) until the condition holds, for at most 20 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Lets time pass on the main looper. */
    static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** The text of the dialog shown last (SweetAlertDialog). */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : ((TextView) dialog.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString();
    }

    /** Taps a button (confirm_button or cancel_button) of the dialog shown last. */
    static void tapDialog(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    static JSONObject admin(String... keyValues) throws Exception {
        return post("http://127.0.0.1/admin", keyValues);
    }

    /** A request of another client, signed as the app signs its own. */
    static JSONObject api(String... keyValues) throws Exception {
        RequestParams params = new RequestParams();
        String[] all = new String[keyValues.length + 6];
        System.arraycopy(new String[] {"bundle_id", "com.rennerex.app", "bundle_version", "1.0"}, 0, all, 0, 4);
        System.arraycopy(keyValues, 0, all, 4, keyValues.length);
        for (int i = 0; i < all.length - 2; i += 2) params.put(all[i], all[i + 1]);
        all[all.length - 2] = "hash";
        all[all.length - 1] = AppCommon.signParams(params);
        return post("https://api.example/app/api.php", all);
    }

    /** Signs up a user on the stand-in and returns its profile content. */
    static JSONObject signup(String username, String password, int gender) throws Exception {
        return api("action", "signup", "username", username, "password", password, "newpassword", password,
                "email", username + "@mail.example", "gender", "" + gender, "avatar", "3").getJSONObject("content");
    }

    /** Stores a signed up user as the logged in profile, as LoginDoActivity does. */
    static void logIn(JSONObject user, String password) throws Exception {
        AppCommon.prefs.edit().putString("profileUserId", user.getString("id")).putString("profilePassword", password)
                .putString("profileUsername", user.getString("username")).putInt("profileGender", user.getInt("gender"))
                .putInt("profileAvatar", user.getInt("avatar")).putInt("profilePaid", user.getInt("paid"))
                .putBoolean("logged_in", true).commit();
        new AppCommon(RuntimeEnvironment.getApplication());
    }

    static JSONObject post(String url, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
