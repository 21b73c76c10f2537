// Stand-in for the Play Store's billing service (billing is not rebuilt): it
// knows the products the host registers and always answers unpaid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class PlayBillingStandIn extends IInAppBillingService.Stub {

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    private static final class Product {
        final String sku;
        final String title;
        final long priceAmountMicros;
        final String currencyCode;

        Product(String sku, String title, long priceAmountMicros, String currencyCode) {
            this.sku = sku;
            this.title = title;
            this.priceAmountMicros = priceAmountMicros;
            this.currencyCode = currencyCode;
        }
    }

    private final Context context;
    private final Map<String, Product> products = new LinkedHashMap<>();

    public PlayBillingStandIn(Context context) {
        this.context = context;
    }

    public void addProduct(String sku, String title, long priceAmountMicros, String currencyCode) {
        products.put(sku, new Product(sku, title, priceAmountMicros, currencyCode));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers OK for any API version, package and type, while the Play Store service returns
        // an error code when billing or that type is unavailable.
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> requested =
                skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
        if (requested != null) {
            for (String sku : requested) {
                Product product = products.get(sku);
                if (product != null) {
                    details.add(toJson(product, type));
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle result = new Bundle();
        if (!products.containsKey(sku)) {
            result.putInt(RESPONSE_CODE, RESULT_ITEM_UNAVAILABLE);
            return result;
        }
        Intent intent = new Intent("com.android.vending.billing.PURCHASE");
        intent.putExtra("sku", sku);
        intent.putExtra("developerPayload", developerPayload);
        PendingIntent buyIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        result.putInt(RESPONSE_CODE, RESULT_OK);
        result.putParcelable("BUY_INTENT", buyIntent);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        // This always reports no owned items and no continuation token, unlike the Play Store
        // service, which lists the user's purchases.
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        return result;
    }

    private static String toJson(Product product, String type) {
        // Prices are always formatted for the US locale, whereas the Play Store formats them for
        // the user.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(product.currencyCode));
        String price = format.format(product.priceAmountMicros / 1_000_000.0);
        try {
            JSONObject json = new JSONObject();
            json.put("productId", product.sku);
            json.put("type", type);
            json.put("price", price);
            json.put("price_amount_micros", product.priceAmountMicros);
            json.put("price_currency_code", product.currencyCode);
            json.put("title", product.title);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
