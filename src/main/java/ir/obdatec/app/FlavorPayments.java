/*
 * Offers billing methods whose constructor and bodies all do nothing, so purchase, consume, query
 * and dispose calls return at once and never invoke any callback.
 */
package ir.obdatec.app;

import android.app.Activity;

/**
 * Direct build has no in-app billing.
 */
public final class FlavorPayments {
    /**
     * Fixed label naming this build's distribution channel.
     */
    public static final String CHANNEL = "direct";

    public FlavorPayments(Activity activity) {}

    public void ensureSetup() {}

    public void purchaseMyket(String productId, String callbackFn, String errorFn) {}

    public void consumeMyket(String consumptionToken, String productId, String callbackFn) {}

    public void queryMyket(String productIdsJson) {}

    public void purchaseBazaar(String productId, String callbackFn, String errorFn) {}

    public void consumeBazaar(String purchaseToken, String callbackFn) {}

    public void queryBazaar(String productIdsJson) {}

    public void dispose() {}
}
