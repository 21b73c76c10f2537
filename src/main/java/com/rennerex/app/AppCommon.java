/*
 * Holds app-wide state in static fields and the helpers every screen calls, and building an
 * instance reloads preferences, version, screen size, time zone, name lists and the banner view
 * into those statics. Server requests go through userParams and apiPost, which signs the
 * parameters with signParams before posting. The store part binds the billing service through
 * startStoreCheck, reads prices and owned subscriptions in readStore once it connects, and is
 * released by onAppPause. Matching runs a poll loop on the main looper: startMatch or
 * resetMatchState posts pollMatch, each answer reschedules it or hands over to other screens by
 * local broadcast, and matchRound makes answers of an older round be ignored.
 */
package com.rennerex.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State and helpers shared by every screen: preferences, screen metrics, dialogs, request signing,
 * the store and the matching loop.
 */
public class AppCommon {
    /**
     * Every request of apiPost goes to this one endpoint, and the "action" parameter selects the
     * operation.
     */
    private static final String API_URL = "https://api.example/app/api.php";

    // Context and settings
    public static Context appContext;
    /**
     * Private preferences named after the package; they hold the login state, the profile fields
     * under keys starting with "profile", the store flags and the banner id.
     */
    public static SharedPreferences prefs;
    public static String packageName = "";
    public static String versionName = "";
    public static String requiredVersion = "";
    public static String termsUrl = "http://www.service.example/chat/terms.html";
    /**
     * Offset of the device time zone from UTC in minutes, as text; set by the constructor.
     */
    public static String timezoneOffset = "0";
    public static int screenWidth = 0;
    /**
     * Screen height in pixels less the status bar height.
     */
    public static int contentHeight = 0;
    public static ArrayList<String> maleNames = new ArrayList<String>();
    public static ArrayList<String> femaleNames = new ArrayList<String>();
    /**
     * Shared banner view; null while the profile has paid.
     */
    public static AdView adView;

    // Request codes of the profile pickers
    public static int genderRequestCode = 101;
    public static int avatarRequestCode = 102;
    public static int settingsRequestCode = 103;

    // Flags
    public static Boolean saveDisabled = false;
    // Logged out: matching shows simulated users and a chat needs premium
    public static Boolean simulatedMatches = true;
    public static Boolean unusedFlagC = false;

    // Matching: myGender is the filter (0 any, 1 man, 2 woman), searchType 0 chat, 1 video
    public static int myGender = 0;
    public static int searchType = 0;
    /**
     * Server content of the current match, with the "user" and "chat" objects ChatActivity reads;
     * null while no match has been found in this round.
     */
    public static JSONObject matchContent;
    public static Boolean matchingBlocked = false;
    /**
     * When true, the next "matched" answer of pollMatch sends the confirm request.
     */
    public static Boolean confirmedFlag = false;
    /**
     * True from startMatch until stopMatch or a "started" answer; pollMatch does nothing while it
     * is false.
     */
    private static boolean matchActive = false;
    private static boolean confirmSent = false;
    // Answers of an earlier round of polling are dropped, so only one poll runs at a time
    private static int matchRound = 0;
    /**
     * Bound to the main looper, so polls and the match state they touch run on the UI thread.
     */
    private static final Handler matchHandler = new Handler(Looper.getMainLooper());
    private static final Runnable matchPoll = new Runnable() {
        @Override
        public void run() {
            pollMatch();
        }
    };

    // Store
    public static IInAppBillingService billingService;
    /**
     * Non-null only from startStoreCheck until onAppPause, which keeps the service from being
     * bound twice.
     */
    private static ServiceConnection billingConnection;
    /**
     * Set only when readStore has read both the prices and the purchases without an error.
     */
    public static Boolean storeReady = false;
    public static String purchaseId = "";
    public static String product1Price = "";
    public static String product2Price = "";
    public static String product3Price = "";
    /**
     * Price per month of the six and twelve month plans, formatted by formatPrice.
     */
    public static String product2MonthlyPrice = "";
    public static String product3MonthlyPrice = "";
    /**
     * Percent saved per month against product 1, from discount.
     */
    public static int product2Discount = 0;
    public static int product3Discount = 0;

    /**
     * Screens build an instance to reload the statics from the current preferences and login
     * state; the instance itself is not kept.
     */
    public AppCommon(Context context) {
        appContext = context.getApplicationContext();
        packageName = appContext.getPackageName();
        prefs = appContext.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        try {
            versionName = appContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        contentHeight = metrics.heightPixels - statusBarHeight(appContext);
        // The offset in milliseconds is divided to whole minutes before the concatenation: UTC+2
        // gives 7200000 / 60000 = "120", UTC-5 gives "-300".
        timezoneOffset = "" + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        maleNames = new ArrayList<String>(Arrays.asList(appContext.getResources().getStringArray(R.array.male_names)));
        femaleNames = new ArrayList<String>(Arrays.asList(appContext.getResources().getStringArray(R.array.female_names)));
        // Logged out means simulated matches; clearProfile sets it back the same way.
        simulatedMatches = !prefs.getBoolean("logged_in", false);

        // The banner shows only to a profile that has not paid
        if (prefs.getInt("profilePaid", 0) == 1) {
            adView = null;
        } else if (adView == null || adView.getParent() != null) {
            adView = new AdView(appContext);
            adView.setAdUnitId(prefs.getString("admobBannerId", ""));
        }
    }

    // region HELPERS

    // The app ships in one language, so a text translates to itself
    public static String translate(String text) {
        return text;
    }

    public static void logDebug(String message) {
        Log.d("AppCommon", message);
    }

    public static int statusBarHeight(Context context) {
        // Looks up the platform's own status bar dimension by name; 0 when no such resource
        // exists.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isYesterday(long timestamp) {
        // Shifting one day forward makes yesterday's times land on today: 23:00 yesterday plus 24
        // hours is 23:00 today, true; the same hour two days ago gives false.
        return DateUtils.isToday(timestamp + DateUtils.DAY_IN_MILLIS);
    }

    public static String optString(JSONObject json, String key) {
        // A missing key and a JSON null both give "", not the text "null".
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    public static int optInteger(JSONObject json, String key) {
        return json.optInt(key, 0);
    }

    public static boolean optBoolean(JSONObject json, String key) {
        // Accepts true as well as 1, also sent as text, so flags sent as numbers work:
        // {"checked":1} is true, {"checked":0} is false.
        return json.optBoolean(key, false) || json.optInt(key, 0) == 1;
    }

    public static JSONObject putJsonValue(JSONObject json, String key, int value) {
        try {
            // Returns the object passed in, so calls can be chained; a failing put is only logged.
            json.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * SHA-256 (lowercase hex) of every parameter but "hash", as key=value sorted by key and joined
     * with "&". The API checks it the same way.
     */
    public static String signParams(RequestParams params) {
        try {
            // Reads the parameters back as the url-encoded body the client sends, so the hash
            // covers the values actually posted.
            String body = EntityUtils.toString(params.getEntity(null), "UTF-8");
            TreeMap<String, String> sorted = new TreeMap<String, String>();
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) continue;
                int index = pair.indexOf('=');
                // A pair without '=' counts as a key with an empty value; keys and values are
                // decoded so the hash is taken over the raw text.
                String key = URLDecoder.decode(index < 0 ? pair : pair.substring(0, index), "UTF-8");
                String value = index < 0 ? "" : URLDecoder.decode(pair.substring(index + 1), "UTF-8");
                // The hash itself is left out, so signing the same parameters again gives the same
                // result; a repeated key keeps its last value.
                if (!key.equals("hash")) sorted.put(key, value);
            }
            StringBuilder text = new StringBuilder();
            // TreeMap orders keys by case-sensitive String comparison: {id=7, action=match} gives
            // "action=match&id=7".
            for (Map.Entry<String, String> entry : sorted.entrySet()) {
                if (text.length() > 0) text.append('&');
                text.append(entry.getKey()).append('=').append(entry.getValue());
            }
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes("UTF-8"))) {
                // Two lowercase hex digits per byte, 64 characters for the 32-byte digest.
                hash.append(String.format("%02x", b));
            }
            return hash.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // On any error the result is empty, and apiPost still sends the request with it.
            return "";
        }
    }

    // endregion

    // region DIALOGS

    public static SweetAlertDialog showPrettyDialog(Context context, String title, String text, String button, final Runnable action) {
        // The confirm button dismisses before running the action, so an action that opens another
        // dialog or screen does not leave this one on top; a null action only closes it.
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(title)
                .setContentText(text)
                .setConfirmText(button)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        if (action != null) action.run();
                    }
                });
        dialog.show();
        return dialog;
    }

    public static SweetAlertDialog showPrettyDialogThreeButtons(Context context, String title, String text, String confirmButton, final Runnable confirmAction, String cancelButton, final Runnable cancelAction) {
        // Builds the one-button dialog, already shown, and then adds the cancel button and its
        // action to it.
        SweetAlertDialog dialog = showPrettyDialog(context, title, text, confirmButton, confirmAction);
        dialog.setCancelText(cancelButton);
        dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                if (cancelAction != null) cancelAction.run();
            }
        });
        dialog.showCancelButton(true);
        return dialog;
    }

    public static SweetAlertDialog showLoadingDialog(Context context) {
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE).setTitleText(translate("Loading"));
        // Back cannot close it; the caller must end it with dismissDialog.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void dismissDialog(SweetAlertDialog dialog) {
        // A null or already closed dialog is ignored, so it can be called on every path.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    // endregion

    // region ACCOUNT

    public static void openPremium(Context context) {
        context.startActivity(new Intent(context, PremiumActivity.class));
    }

    // Forgets the stored profile: the app is logged out
    public static void clearProfile() {
        // Removes every key starting with "profile", including the paid flag and the credentials
        // that userParams and startFirebaseSession read; other settings stay.
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("profile")) editor.remove(key);
        }
        editor.putBoolean("logged_in", false).apply();
        simulatedMatches = true;
    }

    public static void startFirebaseSession() {
        // Uses the credentials stored in preferences; the result of the sign-in is not observed
        // here.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(prefs.getString("profileFirebaseEmail", ""), prefs.getString("profileFirebasePassword", ""));
    }

    // endregion

    // region STORE

    public static void startStoreCheck() {
        // One binding at a time: a second call before onAppPause does nothing.
        if (billingConnection != null) return;
        billingConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = IInAppBillingService.Stub.asInterface(service);
                // Prices and purchases are read again each time the service connects.
                readStore();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // The intent names the store package, since a service can only be bound with an explicit
        // intent.
        appContext.bindService(intent, billingConnection, Context.BIND_AUTO_CREATE);
    }

    public static void onAppPause() {
        if (billingConnection != null) {
            // Unbinding and clearing the connection lets the next startStoreCheck bind again.
            appContext.unbindService(billingConnection);
            billingConnection = null;
        }
        billingService = null;
    }

    private static void readStore() {
        if (billingService == null) return;
        try {
            // The position in this list is the product number minus one, and it links the results
            // below to product1 to product3.
            ArrayList<String> skus = new ArrayList<String>(Arrays.asList(appContext.getString(R.string.product1_sku), appContext.getString(R.string.product2_sku), appContext.getString(R.string.product3_sku)));
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", skus);
            Bundle details = billingService.getSkuDetails(3, packageName, "subs", query);
            // On an error code the old prices stay and storeReady is not set.
            if (details.getInt("RESPONSE_CODE") != 0) return;
            // A product missing from the answer keeps 0 micros, so its monthly price shows as
            // zero, and a missing product 1 makes both discounts 0.
            long[] micros = new long[3];
            String currency = "USD";
            for (String detail : details.getStringArrayList("DETAILS_LIST")) {
                JSONObject json = new JSONObject(detail);
                int index = skus.indexOf(json.getString("productId"));
                if (index < 0) continue;
                micros[index] = json.getLong("price_amount_micros");
                // The currency of the last product read serves all monthly prices; "USD" only when
                // no product came back.
                currency = json.getString("price_currency_code");
                if (index == 0) product1Price = json.getString("price");
                else if (index == 1) product2Price = json.getString("price");
                else product3Price = json.getString("price");
            }
            // Product 2 is priced for six months and product 3 for twelve: 41940000 micros over 6
            // is 6990000, shown as $6.99.
            product2MonthlyPrice = formatPrice(micros[1] / 6, currency);
            product3MonthlyPrice = formatPrice(micros[2] / 12, currency);
            // With product 1 at 9990000 micros and product 2 at 41940000, the result is 100 -
            // 69.97, rounded to 30 percent.
            product2Discount = discount(micros[0], micros[1], 6);
            product3Discount = discount(micros[0], micros[2], 12);

            Bundle owned = billingService.getPurchases(3, packageName, "subs", null);
            if (owned.getInt("RESPONSE_CODE") == 0) {
                for (String purchase : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                    int index = skus.indexOf(new JSONObject(purchase).getString("productId"));
                    // Each owned product sets its own flag, such as product3_status; nothing here
                    // sets a flag back to 0.
                    if (index >= 0) prefs.edit().putInt("product" + (index + 1) + "_status", 1).apply();
                }
            }
            storeReady = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String formatPrice(long micros, String currency) {
        // US number formatting with the product's currency symbol; an unknown currency code
        // throws, which readStore catches.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currency));
        return format.format(micros / 1000000.0);
    }

    // Percent saved per month by a plan of the given months against the monthly product
    static int discount(long monthlyMicros, long planMicros, int months) {
        // Without a monthly price there is nothing to compare with, and the division below would
        // be by zero.
        if (monthlyMicros <= 0) return 0;
        // The plan's monthly cost as a percent of the monthly product, taken from 100 and rounded;
        // a plan that costs more per month gives a negative number.
        return (int) Math.round(100 - planMicros * 100.0 / months / monthlyMicros);
    }

    // endregion

    // region MATCHING

    // The parameters of a request of the logged in user
    static RequestParams userParams(String action) {
        // Identifies the user by the stored id and password and the app by package and version;
        // logged out, both user fields are sent empty.
        RequestParams params = new RequestParams();
        params.put("action", action);
        params.put("bundle_id", packageName);
        params.put("bundle_version", versionName);
        params.put("id", prefs.getString("profileUserId", ""));
        params.put("password", prefs.getString("profilePassword", ""));
        return params;
    }

    // Signs the request and posts it to the API
    static void apiPost(RequestParams params, JsonHttpResponseHandler handler) {
        // Added last so it covers every other parameter.
        params.put("hash", signParams(params));
        // The password value is masked in the log.
        logDebug(API_URL + " - ACTION: " + params.toString().replaceAll("password=[^&]*", "password=*"));
        // A new client per request; only the handler reports the result.
        new AsyncHttpClient().post(API_URL, params, handler);
    }

    // A handler whose answers that are no JSON object (an HTML error page, an array) reach its
    // JSON object failure, so a screen waiting on the answer always hears of it
    public static class ApiResponseHandler extends JsonHttpResponseHandler {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // A body that is no JSON reaches the JSON object failure with no error body.
            onFailure(statusCode, headers, throwable, (JSONObject) null);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            // A JSON array sent as an error body is dropped the same way.
            onFailure(statusCode, headers, throwable, (JSONObject) null);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            // A JSON array counts as a failure, since the callers read fields of an object.
            onFailure(statusCode, headers, new JSONException("Unexpected response type"), (JSONObject) null);
        }
    }

    private static void broadcast(String action) {
        // Local broadcasts reach only receivers registered in this process.
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(action));
    }

    // Joins the queue of the logged in user and polls until a match starts or stopMatch is called
    public static void startMatch() {
        // Must be set before resetMatchState, which posts the first poll only while searching.
        matchActive = true;
        resetMatchState();
    }

    // Clears the current match; while searching, the search goes on
    public static void resetMatchState() {
        matchContent = null;
        confirmedFlag = false;
        confirmSent = false;
        // A new round makes pollMatch ignore answers still on their way from earlier polls.
        matchRound++;
        if (matchActive) {
            // Removing first keeps a single loop, since a pending delayed poll would otherwise run
            // beside the new one.
            matchHandler.removeCallbacks(matchPoll);
            matchHandler.post(matchPoll);
        }
    }

    public static void stopMatch() {
        // Cancels the pending poll, and bumping the round below discards any answer still in
        // flight.
        matchHandler.removeCallbacks(matchPoll);
        matchRound++;
        // The server hears stop_match only if a search was running, so a second call sends
        // nothing; its answer is ignored.
        if (matchActive) {
            matchActive = false;
            apiPost(userParams("stop_match"), new JsonHttpResponseHandler());
        }
    }

    // cancelled: the match never became a conversation
    public static void stopConversation(String chatId, boolean cancelled) {
        RequestParams params = userParams("stop_conversation");
        params.put("chat_id", chatId);
        // Sent as "1" or "0".
        params.put("cancelled", cancelled ? "1" : "0");
        apiPost(params, new JsonHttpResponseHandler());
    }

    private static void pollMatch() {
        if (!matchActive) return;
        // Remembers the round, so answers that come back after a reset or a stop are dropped.
        final int round = matchRound;
        RequestParams params = userParams("match");
        params.put("filter", myGender);
        params.put("search_type", searchType);
        apiPost(params, new ApiResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Network and format errors retry after 2 seconds unless the round is over.
                if (matchActive && round == matchRound) matchHandler.postDelayed(matchPoll, 2000);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (!matchActive || round != matchRound) return;
                String result = response.optString("response");
                if (result.equals("matched")) {
                    // Only the first "matched" answer of a round stores the content and opens the
                    // popup; later ones just keep polling.
                    if (matchContent == null) {
                        matchContent = response.optJSONObject("content");
                        broadcast("openMatchingViewControllerPopup");
                    }
                    // confirmSent limits this to one confirm request per round, however many polls
                    // follow.
                    if (confirmedFlag && !confirmSent) {
                        confirmSent = true;
                        RequestParams confirm = userParams("confirm");
                        confirm.put("chat_id", matchContent.optJSONObject("chat").optString("id"));
                        apiPost(confirm, new JsonHttpResponseHandler());
                    }
                    // Keeps polling every second until the answer changes.
                    matchHandler.postDelayed(matchPoll, 1000);
                } else if (result.equals("started")) {
                    // The search ends here: no poll is scheduled again, and ChatActivity reads the
                    // new matchContent.
                    matchActive = false;
                    matchContent = response.optJSONObject("content");
                    broadcast("closeMatchingViewController");
                    // The application context is not an activity, so starting an activity from it
                    // needs the new task flag.
                    appContext.startActivity(new Intent(appContext, ChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (result.equals("stopped") || result.equals("expired")) {
                    // Before any match, the round restarts and searching goes on at once; after a
                    // match, the popup is told to cancel and no poll is scheduled until
                    // resetMatchState or stopMatch.
                    if (matchContent == null) resetMatchState();
                    else broadcast(result.equals("stopped") ? "matchedViewControllerCancelNoDb" : "matchedViewControllerCancel");
                } else {
                    // Any other answer polls again after one second.
                    matchHandler.postDelayed(matchPoll, 1000);
                }
            }
        });
    }

    // endregion
}
