// Stand-in for Google Analytics' hit builders (com.google.android.gms.analytics.HitBuilders), which
// are not available here. A hit is a plain map of its fields.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<>();

        public EventBuilder() {
            // Keys here are plain names such as type and category, not the Measurement Protocol
            // parameters that the real builder puts in its map.
            fields.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }

    public static class ScreenViewBuilder {
        private final Map<String, String> fields = new HashMap<>();
        private int productCount = 0;

        public ScreenViewBuilder() {
            fields.put("type", "screenview");
        }

        public ScreenViewBuilder addProduct(Product product) {
            productCount++;
            fields.put("product" + productCount, product.toString());
            return this;
        }

        public ScreenViewBuilder setProductAction(ProductAction action) {
            fields.put("productAction", action.toString());
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }
}
