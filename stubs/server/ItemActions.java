// Stand-in for the app's backend server: Item.action and Purchase.action.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Cubes and items: the shop, buying items with cubes, the cube packages, and crediting the cubes
 * of an in-app purchase once per order.
 */
class ItemActions {
    private final Store store;
    private final Views views;

    ItemActions(BackendServer server) {
        this.store = server.store;
        this.views = new Views(server.store);
        server.on("Item", "getItemList", true, this::getItemList);
        server.on("Item", "getCube", true, this::getCube);
        server.on("Item", "buyItem", true, this::buyItem);
        server.on("Item", "getProductList", false, this::getProductList);
        server.on("Item", "exchangeCandyIntoCube", true, this::exchangeCandyIntoCube);
        server.on("Purchase", "purchaseItem", true, this::purchaseItem);
        server.on("Purchase", "consumeItem", true, this::consumeItem);
    }

    private Answer getItemList(Req r) {
        JsonArray list = new JsonArray();
        for (Model.Item item : store.items) {
            list.add(views.item(item, r.member));
        }
        return Answer.ok(list.toString());
    }

    /** intExtra: the cube balance. */
    private Answer getCube(Req r) {
        Answer a = Answer.ok();
        a.intExtra = r.member.cube;
        return a;
    }

    /** Buys count of an item for (cube - discount) cubes each; a non-consumable item is bought once. */
    private Answer buyItem(Req r) {
        Model.Item item = store.item(r.getInt("itemId", -1));
        int count = r.getInt("count", 1);
        if (item == null) {
            return Answer.fail("item_not_found", "item_not_found");
        }
        if (count <= 0 || (!item.consumable && count > 1)) {
            return Answer.fail("invalid_parameter", "[]");
        }
        if (!item.consumable && store.count(r.member, item) > 0) {
            return Answer.fail("item_exists", "item_exists");
        }
        int price = (item.cube - item.discount) * count;
        if (r.member.cube < price) {
            return Answer.fail("cube_not_enough", "cube_not_enough");
        }
        r.member.cube -= price;
        r.member.items.put(item.itemId, store.count(r.member, item) + count);
        Answer a = Answer.ok();
        a.intExtra = store.count(r.member, item);
        return a;
    }

    private Answer getProductList(Req r) {
        JsonArray list = new JsonArray();
        for (Model.Product product : store.products) {
            list.add(views.product(product));
        }
        return Answer.ok(list.toString());
    }

    /** No candies are kept for anyone here: nothing to exchange (intExtra 0). */
    private Answer exchangeCandyIntoCube(Req r) {
        Answer a = Answer.ok();
        a.intExtra = 0;
        return a;
    }

    /**
     * data: Base64 of the purchase's JSON (orderId, productId), signature: Base64 of the
     * signature (empty from the billing stand-in, which has no signing key; not checked here).
     * Credits the product's cubes once per order; intExtra: the cubes credited.
     */
    private Answer purchaseItem(Req r) {
        String data = r.get("data");
        if (r.params.get("signature") == null) {
            return Answer.fail("invalid_signature");
        }
        String orderId;
        String productId;
        try {
            JsonObject purchase = JsonParser.parseString(
                    new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8)).getAsJsonObject();
            orderId = purchase.get("orderId").getAsString();
            productId = purchase.get("productId").getAsString();
        } catch (RuntimeException e) {
            return Answer.fail("invalid");
        }
        Model.Product product = null;
        for (Model.Product p : store.products) {
            if (p.sku.equals(productId)) {
                product = p;
            }
        }
        if (product == null) {
            return Answer.fail("invalid_product");
        }
        Model.Order order = store.orders.get(orderId);
        Answer a = Answer.ok();
        if (order != null) {
            if (order.memberId != r.member.memberId) {
                return Answer.fail("invalid_order");
            }
            a.intExtra = 0;
            return a;
        }
        order = new Model.Order();
        order.orderId = orderId;
        order.memberId = r.member.memberId;
        order.sku = product.sku;
        order.cube = product.amount;
        store.orders.put(orderId, order);
        r.member.cube += product.amount;
        a.intExtra = product.amount;
        return a;
    }

    private Answer consumeItem(Req r) {
        Model.Order order = store.orders.get(r.get("orderId"));
        if (order == null || order.memberId != r.member.memberId) {
            return Answer.fail("not_found");
        }
        order.consumed = true;
        return Answer.ok();
    }
}
