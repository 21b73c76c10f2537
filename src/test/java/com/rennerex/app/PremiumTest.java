/*
 * Robolectric tests of the premium screen. setUp registers a store with TestHost, starts
 * AppCommon.startStoreCheck and waits for AppCommon.storeReady, so every test opens
 * PremiumActivity with store prices already loaded. The tests cover the displayed prices and
 * feature pager, the buy tap for guests and signed-in users, purchase results fed in through
 * onActivityResult with request code 1001, and the terms and privacy pages.
 */
package com.rennerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.asksira.loopingviewpager.LoopingViewPager;
import com.rd.PageIndicatorView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private CommonApplication app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.setUp();
        // The store is registered before the check starts, and the wait that follows ensures
        // prices exist before any screen is built.
        TestHost.registerStore(app);
        AppCommon.startStoreCheck();
        TestHost.waitFor("the store", () -> AppCommon.storeReady);
    }

    private PremiumActivity open() {
        return Robolectric.buildActivity(PremiumActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Prices and discounts come from the store: plan 1 costs $72.00, or $6.00 a month over 12
     * months, and plan 2 costs $48.00, or $8.00 a month over 6 months. Against plan 3's $10.00,
     * that is 1 − 6/10 = 40% off and 1 − 8/10 = 20% off.
     */
    @Test
    public void plansShowStorePricesAndDiscounts() {
        PremiumActivity premium = open();
        assertEquals("$72.00", text(premium, R.id.premium_field_1_subtitle));
        assertEquals("$6.00 / MONTH", text(premium, R.id.premium_field_1_price));
        assertEquals("40%", text(premium, R.id.premium_field_1_discount));
        assertEquals("$48.00", text(premium, R.id.premium_field_2_subtitle));
        assertEquals("$8.00 / MONTH", text(premium, R.id.premium_field_2_price));
        assertEquals("20%", text(premium, R.id.premium_field_2_discount));
        assertEquals("$10.00", text(premium, R.id.premium_field_3_price));
        assertTrue(visible(premium, R.id.premium_notvip_layout));
        for (int title : new int[]{R.id.premium_field_1_title, R.id.premium_field_2_title, R.id.premium_field_3_title}) {
            // A positive width shows that each title was laid out.
            assertTrue(premium.findViewById(title).getWidth() > 0);
        }
        assertFalse(visible(premium, R.id.premium_vip_layout));

        LoopingViewPager pager = premium.findViewById(R.id.premium_viewpager);
        PageIndicatorView indicator = premium.findViewById(R.id.premium_viewpager_indicator);
        // The pager's adapter reports 7 items while the indicator has 5 dots, and adapter item 3
        // shows as dot 2, an offset of one.
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(5, indicator.getCount());
        pager.setCurrentItem(3, false);
        assertEquals(2, indicator.getSelection());
    }

    @Test
    public void guestBuyOpensLogin() {
        PremiumActivity premium = open();
        // A guest tapping a plan is sent to LoginActivity, and the premium screen finishes.
        premium.findViewById(R.id.premium_field_2).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(premium).getNextStartedActivity().getComponent().getClassName());
        assertTrue(premium.isFinishing());
    }

    @Test
    public void userBuyStartsTheStorePurchase() throws Exception {
        TestHost.logIn(TestHost.signup("buyer1", "secret1", 1), "secret1");
        PremiumActivity premium = open();
        // A signed-in tap launches the store purchase as an IntentSender request with code 1001
        // and stores a purchase id beginning "b_pua_", which later results must carry back as
        // their payload.
        premium.findViewById(R.id.premium_field_1).performClick();
        ShadowActivity.IntentSenderRequest request = shadowOf(premium).getLastIntentSenderRequest();
        assertEquals(1001, request.requestCode);
        assertTrue(AppCommon.purchaseId.startsWith("b_pua_"));
        assertFalse(premium.isFinishing());
    }

    /**
     * Builds a store result intent: response code 0, the purchase data as JSON with the product
     * and payload, a token made from the payload, and a signature.
     */
    private static Intent purchase(String sku, String payload) throws Exception {
        JSONObject data = new JSONObject().put("productId", sku).put("developerPayload", payload)
                .put("purchaseToken", "token-" + payload).put("purchaseTime", 1000);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data.toString()).putExtra("INAPP_DATA_SIGNATURE", "sig");
    }

    /**
     * Feeds the same purchase result back four times. A payload that differs from purchaseId is
     * ignored, and the matching one records product2_status 1 but is refused until the admin marks
     * receipts expired and then valid. Only the valid receipt switches the screen to its VIP
     * layout, sets profilePaid, and makes the server's login report the account as paid.
     */
    @Test
    public void purchaseReceiptRefusedThenAccepted() throws Exception {
        JSONObject buyer = TestHost.signup("buyer2", "secret1", 1);
        TestHost.logIn(buyer, "secret1");
        String sku = app.getString(R.string.product2_sku);
        PremiumActivity premium = open();
        // purchaseId is set directly so the payloads below either match it or not.
        AppCommon.purchaseId = "b_pua_1";

        shadowOf(premium).callOnActivityResult(1001, Activity.RESULT_OK, purchase(sku, "someone-else"));
        assertEquals(0, AppCommon.prefs.getInt("product2_status", 0));

        shadowOf(premium).callOnActivityResult(1001, Activity.RESULT_OK, purchase(sku, "b_pua_1"));
        assertEquals(1, AppCommon.prefs.getInt("product2_status", 0));
        // The refusal is shown in a SweetAlertDialog, and the test waits for it to close before
        // checking the layout.
        TestHost.waitFor("refused receipt", () -> !((SweetAlertDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertTrue(visible(premium, R.id.premium_notvip_layout));
        assertEquals(0, AppCommon.prefs.getInt("profilePaid", 0));

        TestHost.admin("action", "receipts", "state", "expired");
        shadowOf(premium).callOnActivityResult(1001, Activity.RESULT_OK, purchase(sku, "b_pua_1"));
        TestHost.waitFor("expired receipt", () -> TestHost.dialogText().startsWith("You purchase receipt seems to be already expired!"));
        assertTrue(visible(premium, R.id.premium_notvip_layout));

        TestHost.admin("action", "receipts", "state", "valid");
        shadowOf(premium).callOnActivityResult(1001, Activity.RESULT_OK, purchase(sku, "b_pua_1"));
        TestHost.waitFor("accepted receipt", () -> visible(premium, R.id.premium_vip_layout));
        assertFalse(visible(premium, R.id.premium_notvip_layout));
        assertEquals(1, AppCommon.prefs.getInt("profilePaid", 0));
        assertEquals(1, TestHost.api("action", "login", "username", "buyer2", "password", "secret1").getJSONObject("content").getInt("paid"));
        assertTrue(visible(open(), R.id.premium_vip_layout));
    }

    /**
     * The terms and privacy buttons open WebViewActivity with the page address in the "url" extra.
     * The loading dialog shows until onPageFinished, a load error is shown as a toast with the
     * error description, the close button finishes the screen, and a recreated screen loads the
     * same page again.
     */
    @Test
    public void termsPageLoadsAndCloses() {
        PremiumActivity premium = open();
        premium.findViewById(R.id.premium_terms_button).performClick();
        Intent terms = shadowOf(premium).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        premium.findViewById(R.id.premium_privacy_button).performClick();
        assertEquals("http://www.service.example/chat/privacy.html", shadowOf(premium).getNextStartedActivity().getStringExtra("url"));

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, terms).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertEquals("http://www.service.example/chat/terms.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://www.service.example/chat/terms.html");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "http://www.service.example/chat/terms.html");
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.close_button).performClick();
        assertTrue(page.isFinishing());

        // Recreated (a rotation), the screen loads the same page again
        WebViewActivity rotated = Robolectric.buildActivity(WebViewActivity.class, terms).setup().recreate().get();
        assertEquals("http://www.service.example/chat/terms.html", shadowOf((WebView) rotated.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
