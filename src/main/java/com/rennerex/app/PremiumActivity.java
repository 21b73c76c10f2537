/*
 * Shows a subscription sales screen: a looping carousel of feature slides, three plan tiles and a
 * panel that says whether the user is already VIP. All texts, prices and the user's login and paid
 * state come from static members of AppCommon, so onCreate constructs AppCommon before anything
 * reads them. Tapping a tile while logged in stores a fresh purchase id in AppCommon.purchaseId
 * and launches the billing buy flow with request code 1001. onActivityResult checks that the
 * returned payload matches that id, then posts the purchase token to the server, whose reply
 * decides which of the VIP, not-VIP and not-ready layouts is visible.
 */
package com.rennerex.app;

import cz.msebera.android.httpclient.Header;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.asksira.loopingviewpager.LoopingViewPager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.rd.PageIndicatorView;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumActivity extends AppCompatActivity {
    /**
     * Both hold this activity, assigned in onCreate, so the anonymous listeners and callbacks
     * below can reach it without qualified this.
     */
    private Context context;
    private AppCompatActivity activity;

    private ImageView closeIcon;
    private LoopingViewPager viewPager;
    private PremiumPagerAdapter pagerAdapter;
    private PageIndicatorView pageIndicator;

    private RelativeLayout yearPlanLayout;
    private LinearLayout yearPlanLeft;
    private TextView yearPlanTitle;
    private TextView yearPlanSubtitle;
    private RelativeLayout yearPlanRight;
    private TextView yearPlanPrice;
    private TextView yearPlanSubfield;
    private TextView yearPlanDiscount;

    private RelativeLayout sixMonthPlanLayout;
    private LinearLayout sixMonthPlanLeft;
    private TextView sixMonthPlanTitle;
    private TextView sixMonthPlanSubtitle;
    private RelativeLayout sixMonthPlanRight;
    private TextView sixMonthPlanPrice;
    private TextView sixMonthPlanDiscount;

    private RelativeLayout monthPlanLayout;
    private LinearLayout monthPlanLeft;
    private TextView monthPlanTitle;
    private TextView monthPlanSubtitle;
    private RelativeLayout monthPlanRight;
    private TextView monthPlanPrice;

    private Button termsButton;
    private Button privacyButton;

    private TextView vipTextView;
    private TextView notReadyTextView;

    private LinearLayout notVipLayout;
    private LinearLayout vipLayout;
    private LinearLayout notReadyLayout;

    /**
     * Set true at the end of onCreate, cleared by onSaveInstanceState and by deactivate, which
     * runs 200 ms after the window gains focus.
     */
    private Boolean isActive = true;

    /**
     * Must run after setContentView in onCreate, because findViewById only finds views once the
     * layout is inflated. Field 1 is the year plan, 2 the six-month plan and 3 the month plan,
     * matching the SKU each tile's click handler requests.
     */
    private void bindViews() {
        closeIcon = findViewById(R.id.logindo_close_icon);

        viewPager = findViewById(R.id.premium_viewpager);
        pageIndicator = findViewById(R.id.premium_viewpager_indicator);

        yearPlanLayout = findViewById(R.id.premium_field_1);
        yearPlanLeft = findViewById(R.id.premium_field_1_left);
        yearPlanTitle = findViewById(R.id.premium_field_1_title);
        yearPlanSubtitle = findViewById(R.id.premium_field_1_subtitle);
        yearPlanRight = findViewById(R.id.premium_field_1_right);
        yearPlanPrice = findViewById(R.id.premium_field_1_price);
        yearPlanSubfield = findViewById(R.id.premium_field_1_subfield);
        yearPlanDiscount = findViewById(R.id.premium_field_1_discount);

        sixMonthPlanLayout = findViewById(R.id.premium_field_2);
        sixMonthPlanLeft = findViewById(R.id.premium_field_2_left);
        sixMonthPlanTitle = findViewById(R.id.premium_field_2_title);
        sixMonthPlanSubtitle = findViewById(R.id.premium_field_2_subtitle);
        sixMonthPlanRight = findViewById(R.id.premium_field_2_right);
        sixMonthPlanPrice = findViewById(R.id.premium_field_2_price);
        sixMonthPlanDiscount = findViewById(R.id.premium_field_2_discount);

        monthPlanLayout = findViewById(R.id.premium_field_3);
        monthPlanLeft = findViewById(R.id.premium_field_3_left);
        monthPlanTitle = findViewById(R.id.premium_field_3_title);
        monthPlanSubtitle = findViewById(R.id.premium_field_3_subtitle);
        monthPlanRight = findViewById(R.id.premium_field_3_right);
        monthPlanPrice = findViewById(R.id.premium_field_3_price);

        termsButton = findViewById(R.id.premium_terms_button);
        privacyButton = findViewById(R.id.premium_privacy_button);

        vipTextView = findViewById(R.id.premium_vip_textview);
        notReadyTextView = findViewById(R.id.premium_notready_textview);

        notVipLayout = findViewById(R.id.premium_notvip_layout);
        vipLayout = findViewById(R.id.premium_vip_layout);
        notReadyLayout = findViewById(R.id.premium_notready_layout);
    }

    /**
     * Builds each longer plan's price line as "<monthly price> / <translated MONTH>" with two text
     * sizes. For example, a monthly price of "4,99 €" and a translation of "month" give "4,99 € /
     * month": characters 0 to 6 get the price size and characters 6 to 14 the smaller period size.
     * The span bounds come from the monthly price strings' lengths, so those strings must be
     * non-null when this runs.
     */
    private void populateTexts() {
        String product3PriceText = AppCommon.product3MonthlyPrice + " / " + AppCommon.translate("MONTH");
        SpannableString product3SpannablePrice = new SpannableString(product3PriceText);
        product3SpannablePrice.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.premium_field_price_size)), 0, AppCommon.product3MonthlyPrice.length(), 0);
        product3SpannablePrice.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.premium_field_period_size)), AppCommon.product3MonthlyPrice.length(), product3PriceText.length(), 0);
        String product2PriceText = AppCommon.product2MonthlyPrice + " / " + AppCommon.translate("MONTH");
        SpannableString product2SpannablePrice = new SpannableString(product2PriceText);
        product2SpannablePrice.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.premium_field_price_size)), 0, AppCommon.product2MonthlyPrice.length(), 0);
        product2SpannablePrice.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.premium_field_period_size)), AppCommon.product2MonthlyPrice.length(), product2PriceText.length(), 0);

        yearPlanTitle.setText(AppCommon.translate("1 YEAR VIP"));
        yearPlanSubtitle.setText(AppCommon.product3Price);
        yearPlanPrice.setText(product3SpannablePrice);
        yearPlanSubfield.setText(AppCommon.translate("BEST SELLER"));
        yearPlanDiscount.setText(AppCommon.product3Discount + "%");
        sixMonthPlanTitle.setText(AppCommon.translate("6 MONTHS VIP"));
        sixMonthPlanSubtitle.setText(AppCommon.product2Price);
        sixMonthPlanPrice.setText(product2SpannablePrice);
        sixMonthPlanDiscount.setText(AppCommon.product2Discount + "%");
        monthPlanTitle.setText(AppCommon.translate("1 MONTH VIP"));
        monthPlanSubtitle.setText("");
        // The month plan shows its plain full price, with no size spans and an empty subtitle,
        // unlike the other two plans.
        monthPlanPrice.setText(AppCommon.product1Price);
        termsButton.setText(AppCommon.translate("Terms and conditions"));
        privacyButton.setText(AppCommon.translate("Privacy policy"));
        // Puts the two translated parts on separate lines inside the VIP panel.
        vipTextView.setText(AppCommon.translate("YOU ARE ALREADY") + "\n" + AppCommon.translate("VIP"));
        notReadyTextView.setText(AppCommon.translate("The store is not ready at the moment, please retry later."));
    }

    private void initPlans() {

    }

    /**
     * The check makes repeated calls harmless; once isActive is false, later calls change nothing.
     */
    private void deactivate() {
        if (isActive) {
            isActive = false;
        }
    }

    /**
     * Handles only request code 1001, the code each plan tile uses when it launches the buy
     * intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            // These extras are filled by the billing flow; the purchase JSON is read only when the
            // result is RESULT_OK.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // A cancelled or failed purchase skips everything below, so the screen keeps its
            // current layout.
            if (resultCode == RESULT_OK) {
                try {
                    // A missing key or malformed JSON throws JSONException, which the catch below
                    // only prints, so the purchase is dropped without any message to the user.
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String payload = jo.getString("developerPayload");
                    String productToken = jo.getString("purchaseToken");
                    int purchaseTime = jo.getInt("purchaseTime");
                    AppCommon.logDebug("BUY: " + purchaseData);
                    // The payload is the purchase id sent with getBuyIntent. A match means this
                    // result belongs to the most recent tap in this process, because each tap
                    // overwrites the static AppCommon.purchaseId.
                    if (payload.equals(AppCommon.purchaseId)) {
                        final SweetAlertDialog dialog = AppCommon.showLoadingDialog(context);
                        RequestParams params = new RequestParams();
                        params.put("action","purchaseandroid");
                        params.put("bundle_id",AppCommon.packageName);
                        params.put("bundle_version",AppCommon.versionName);
                        params.put("id",AppCommon.prefs.getString("profileUserId",""));
                        params.put("password",AppCommon.prefs.getString("profilePassword",""));
                        params.put("product_type",sku);
                        params.put("receipt",productToken);
                        // The hash is computed over the parameters already added, so it must stay
                        // the last put; a parameter added after it would not be covered.
                        params.put("hash",AppCommon.signParams(params));
                        // credentials are kept out of the log
                        AppCommon.logDebug("https://api.service.example/app/api.php" + " - PARAMS: product_type=" + sku);
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.setTimeout(10);
                        // The post is asynchronous: the callbacks run when the server replies,
                        // after the SKU status writes below have already happened.
                        client.post("https://api.service.example/app/api.php", params, new AppCommon.ApiResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                // Each callback dismisses the loading dialog first, so it closes
                                // on every success, parse error and failure path.
                                AppCommon.dismissDialog(dialog);
                                try {
                                    if (response.getString("response").equals("success")) {
                                        // The server's paid flag is saved before the expiry check,
                                        // so it is stored even when the receipt turns out to be
                                        // expired.
                                        AppCommon.prefs.edit().putInt("profilePaid",response.getJSONObject("content").getInt("paid")).apply();
                                        // An expiry value of "1" means the receipt is already
                                        // expired, so the user gets a dialog and the not-VIP
                                        // layout instead of VIP.
                                        if (response.getJSONObject("content").getString("expired").equals("1")) {
                                            AppCommon.logDebug("Verification EXPIRED");
                                            AppCommon.showPrettyDialog(context,AppCommon.translate("Oops!"),AppCommon.translate("You purchase receipt seems to be already expired! Contact us for further informations."),AppCommon.translate("Continue"),null);
                                            vipLayout.setVisibility(View.GONE);
                                            notVipLayout.setVisibility(View.VISIBLE);
                                            notReadyLayout.setVisibility(View.GONE);
                                        } else {
                                            AppCommon.logDebug("Verification OK");
                                            vipLayout.setVisibility(View.VISIBLE);
                                            notVipLayout.setVisibility(View.GONE);
                                            notReadyLayout.setVisibility(View.GONE);
                                        }
                                    } else {
                                        AppCommon.logDebug("Verification KO");
                                        vipLayout.setVisibility(View.GONE);
                                        notVipLayout.setVisibility(View.VISIBLE);
                                        notReadyLayout.setVisibility(View.GONE);
                                    }
                                } catch (Exception ex) {
                                    AppCommon.logDebug("Verification KO");
                                    AppCommon.logDebug("https://api.service.example/app/api.php" + " - ERROR: " + ex.toString());
                                    vipLayout.setVisibility(View.GONE);
                                    notVipLayout.setVisibility(View.VISIBLE);
                                    notReadyLayout.setVisibility(View.GONE);
                                }
                            }
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject document) {
                                // Runs for network errors, timeouts and HTTP error statuses; the
                                // user sees the not-VIP layout with no message beyond the closed
                                // loading dialog.
                                super.onFailure(statusCode, headers, throwable, document);
                                throwable.printStackTrace();
                                AppCommon.dismissDialog(dialog);
                                vipLayout.setVisibility(View.GONE);
                                notVipLayout.setVisibility(View.VISIBLE);
                                notReadyLayout.setVisibility(View.GONE);
                            }
                        });
                        // These local status flags are set to 1 as soon as the payload matches,
                        // before and apart from the server's verdict. An SKU matching none of the
                        // three product strings sets no flag.
                        if (sku.equals(getResources().getString(R.string.product1_sku))) {
                            AppCommon.prefs.edit().putInt("product1_status",1).apply();
                        } else if (sku.equals(getResources().getString(R.string.product2_sku))) {
                            AppCommon.prefs.edit().putInt("product2_status",1).apply();
                        } else if (sku.equals(getResources().getString(R.string.product3_sku))) {
                            AppCommon.prefs.edit().putInt("product3_status",1).apply();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        this.activity = this;
        // Constructed before any AppCommon.prefs or translate call in this activity.
        new AppCommon(getApplicationContext());
        setContentView(R.layout.activity_premium);
        bindViews();
        populateTexts();
        initPlans();

        // Five slides; the indicator count set below must stay equal to this list's size.
        ArrayList<PremiumItem> premiumItemList = new ArrayList<>();
        premiumItemList.add(new PremiumItem(AppCommon.translate("BECOME A VIP"), AppCommon.translate("Upgrade your account"), R.drawable.premium1));
        premiumItemList.add(new PremiumItem(AppCommon.translate("UNLOCK FILTERS"), AppCommon.translate("Get matched with men or women"), R.drawable.premium2));
        premiumItemList.add(new PremiumItem(AppCommon.translate("INFINITE MESSAGING"), AppCommon.translate("Continue chatting with anyone you want"), R.drawable.premium3));
        premiumItemList.add(new PremiumItem(AppCommon.translate("ENABLE VIDEOCHAT"), AppCommon.translate("Avoid writing, start videochatting now"), R.drawable.premium4));
        premiumItemList.add(new PremiumItem(AppCommon.translate("REMOVE ADS"), AppCommon.translate("Do not get interrupted ever again"), R.drawable.premium5));

        pagerAdapter = new PremiumPagerAdapter(this, premiumItemList, true);
        viewPager.setAdapter(pagerAdapter);

        // Kept in step with the carousel by the listener below, which moves the selected dot
        // whenever the looping pager reports a new page.
        pageIndicator.setCount(5);
        viewPager.setIndicatorPageChangeListener(new LoopingViewPager.IndicatorPageChangeListener() {
            @Override
            public void onIndicatorPageChange(int newIndicatorPosition) {
                pageIndicator.setSelection(newIndicatorPosition);
            }

            @Override
            public void onIndicatorProgress(int progressPosition, float progressOffset) {
            }
        });

        // The year tile buys the product3 SKU, matching the product3 price and discount shown on
        // it in populateTexts.
        yearPlanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (AppCommon.prefs.getBoolean("logged_in",false)) {
                        // The purchase id is "b_pua_", the current time in milliseconds, "_", and
                        // a random number from 0 to 99999, for example "b_pua_<millis>_42". It is
                        // stored statically so onActivityResult can compare it with the returned
                        // developer payload.
                        Random rand = new Random();
                        int n = rand.nextInt(100000);
                        AppCommon.purchaseId = "b_pua_" + System.currentTimeMillis() + "_" + n;
                        // Arguments are billing API version 3, this app's package, the SKU, the
                        // "subs" subscription type, and the purchase id as developer payload.
                        Bundle buyIntentBundle = AppCommon.billingService.getBuyIntent(3, activity.getPackageName(), getResources().getString(R.string.product3_sku), "subs", AppCommon.purchaseId);
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        // The result comes back through onActivityResult with request code 1001.
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                    } else {
                        // SWITCH TO LOGIN ACTIVITY
                        Intent intent = new Intent(context, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Same flow as the year tile, for the product2 SKU.
        sixMonthPlanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (AppCommon.prefs.getBoolean("logged_in",false)) {
                        Random rand = new Random();
                        int n = rand.nextInt(100000);
                        AppCommon.purchaseId = "b_pua_" + System.currentTimeMillis() + "_" + n;
                        Bundle buyIntentBundle = AppCommon.billingService.getBuyIntent(3, activity.getPackageName(), getResources().getString(R.string.product2_sku), "subs", AppCommon.purchaseId);
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                    } else {
                        // SWITCH TO LOGIN ACTIVITY
                        Intent intent = new Intent(context, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Same flow as the year tile, for the product1 SKU.
        monthPlanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (AppCommon.prefs.getBoolean("logged_in",false)) {
                        Random rand = new Random();
                        int n = rand.nextInt(100000);
                        AppCommon.purchaseId = "b_pua_" + System.currentTimeMillis() + "_" + n;
                        Bundle buyIntentBundle = AppCommon.billingService.getBuyIntent(3, activity.getPackageName(), getResources().getString(R.string.product1_sku), "subs", AppCommon.purchaseId);
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                    } else {
                        // SWITCH TO LOGIN ACTIVITY
                        Intent intent = new Intent(context, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SHOW PRIVACY POLICY
                AppCommon.logDebug("premium_privacy_button CLICKED");
                Intent intent = new Intent(getBaseContext(), WebViewActivity.class);
                // WebViewActivity receives the page address through the "url" extra.
                intent.putExtra("url","http://www.service.example/chat/privacy.html");
                startActivity(intent);
            }
        });

        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SHOW TOS
                AppCommon.logDebug("premium_terms_button CLICKED");
                Intent intent = new Intent(getBaseContext(), WebViewActivity.class);
                intent.putExtra("url","http://www.service.example/chat/terms.html");
                startActivity(intent);
            }
        });

        // isActive is true once every listener is in place.
        isActive = true;

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // VIP is shown only when the store is ready and the saved paid flag is exactly 1; any
        // other value, or no saved value (read as 0), shows the plan tiles.
        if (AppCommon.storeReady && (AppCommon.prefs.getInt("profilePaid",0) == 1)) {
            vipLayout.setVisibility(View.VISIBLE);
            notVipLayout.setVisibility(View.GONE);
        } else {
            vipLayout.setVisibility(View.GONE);
            notVipLayout.setVisibility(View.VISIBLE);
        }
        // The not-ready layout starts hidden in both cases; here only a purchase reply changes the
        // layouts later.
        notReadyLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        // Auto-scroll is paused before super.onPause and resumed after super.onResume, so the
        // carousel only moves while the screen is in the foreground.
        viewPager.pauseAutoScroll();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewPager.resumeAutoScroll();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        AppCommon.logDebug("onSaveInstanceState");
        // Cleared once the state is saved, alongside the delayed deactivate call below.
        isActive = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The Handler is created on the UI thread, so deactivate runs on it 200 ms after the
            // window gains focus. Each gain of focus posts another call, and repeats do nothing
            // once isActive is false.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    deactivate();
                }
            }, 200);
        } else {
            AppCommon.logDebug("FOCUS LOST");
        }
    }
}
