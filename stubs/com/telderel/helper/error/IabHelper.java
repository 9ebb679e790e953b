// Stand-in for the app's copy of the Play billing sample's helper (IabHelper), which is not in the
// sources, and for Play billing itself, which is not available here. It answers UNPAID: setup
// succeeds, the inventory is empty and a purchase flow ends as cancelled by the user -- unless a
// test has called addTestPurchase(sku): the next purchase flow for that sku then succeeds with a
// purchase carrying the flow's developer payload, and the inventory holds that purchase until it is
// consumed. Nothing else adds a purchase. There is no signing key, so no signature is made or
// checked. Listeners are called on the main thread, and no longer once the helper is disposed of.
// Buying a sku still owned (not consumed) fails with "already owned", as in Play.
package com.telderel.helper.error;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public interface SetupListener {
        void onIabSetupFinished(ErrorResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(ErrorResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onIabPurchaseFinished(ErrorResult result, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, ErrorResult result);
    }

    /** Skus whose next purchase flow a test has let succeed. */
    private static final Set<String> approvedSkus = new HashSet<>();
    /** Purchases made and not yet consumed, by sku. */
    private static final Map<String, Purchase> owned = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String packageName;
    private boolean debugLogging = false;
    private boolean disposed = false;

    public IabHelper(Context context, String base64PublicKey) {
        this.packageName = context.getPackageName();
    }

    /**
     * Lets the next purchase flow for the sku succeed. Only a test calls this.
     */
    public static void addTestPurchase(String sku) {
        synchronized (IabHelper.class) {
            approvedSkus.add(sku);
        }
    }

    /**
     * Forgets every test purchase, owned or not yet made.
     */
    public static void clearTestPurchases() {
        synchronized (IabHelper.class) {
            approvedSkus.clear();
            owned.clear();
        }
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final SetupListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new ErrorResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final InventoryListener listener) {
        final Inventory inventory;
        synchronized (IabHelper.class) {
            inventory = new Inventory(owned);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new ErrorResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                        inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final PurchaseListener listener,
                                   String developerPayload) {
        final Purchase purchase;
        final boolean alreadyOwned;
        synchronized (IabHelper.class) {
            alreadyOwned = owned.containsKey(sku);
            if (!alreadyOwned && approvedSkus.remove(sku)) {
                purchase = new Purchase("TEST." + UUID.randomUUID(), packageName, sku, System.currentTimeMillis(),
                        developerPayload, UUID.randomUUID().toString());
                owned.put(sku, purchase);
            } else {
                purchase = null;
            }
        }
        log("purchase flow for " + sku + (alreadyOwned ? ": already owned" : purchase == null ? ": cancelled" : ": purchased"));
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (alreadyOwned) {
                    listener.onIabPurchaseFinished(new ErrorResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED,
                            "Item already owned."), null);
                } else if (purchase == null) {
                    listener.onIabPurchaseFinished(new ErrorResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
                } else {
                    listener.onIabPurchaseFinished(new ErrorResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final ConsumeListener listener) {
        final boolean consumed;
        synchronized (IabHelper.class) {
            consumed = purchase != null && owned.get(purchase.getSku()) == purchase;
            if (consumed) {
                owned.remove(purchase.getSku());
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onConsumeFinished(purchase, consumed
                        ? new ErrorResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new ErrorResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
            }
        });
    }

    /**
     * The stand-in starts no activity, so no activity result is its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    /**
     * Runs the callback on the main thread, unless the helper has been disposed of by then.
     */
    private void post(final Runnable runnable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    runnable.run();
                }
            }
        });
    }

    private void log(String message) {
        if (debugLogging) {
            Log.d("IabHelper", message);
        }
    }
}
