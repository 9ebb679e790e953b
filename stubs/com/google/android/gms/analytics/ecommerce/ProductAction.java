// Stand-in for Google Analytics' e-commerce action (com.google.android.gms.analytics.ecommerce.ProductAction),
// which is not available here.
package com.google.android.gms.analytics.ecommerce;

/**
 * Keeps only action, id and affiliation; Google Analytics' ProductAction also takes revenue, tax,
 * shipping and coupon.
 */
public class ProductAction {
    public static final String ACTION_PURCHASE = "purchase";

    private final String action;
    private String transactionId;
    private String transactionAffiliation;

    public ProductAction(String action) {
        this.action = action;
    }

    public ProductAction setTransactionId(String transactionId) {
        this.transactionId = transactionId;
        return this;
    }

    public ProductAction setTransactionAffiliation(String transactionAffiliation) {
        this.transactionAffiliation = transactionAffiliation;
        return this;
    }

    @Override
    public String toString() {
        return "ProductAction{action=" + action + ", transactionId=" + transactionId
                + ", transactionAffiliation=" + transactionAffiliation + "}";
    }
}
