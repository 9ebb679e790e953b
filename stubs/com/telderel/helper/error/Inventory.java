// Stand-in for the app's copy of the Play billing sample's inventory, which is not in the sources:
// the purchases owned and not yet consumed, by sku.
package com.telderel.helper.error;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory(Map<String, Purchase> owned) {
        purchases.putAll(owned);
    }

    /**
     * The owned purchase of the sku, or null.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
