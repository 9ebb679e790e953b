// Stand-in for Google Analytics' e-commerce product (com.google.android.gms.analytics.ecommerce.Product),
// which is not available here.
package com.google.android.gms.analytics.ecommerce;

/**
 * Only keeps the values for toString; Google Analytics' Product turns them into the parameters of
 * a hit.
 */
public class Product {
    private String id;
    private String name;
    private String category;
    private String brand;
    private double price;
    private int quantity;

    public Product() {
    }

    public Product setId(String id) {
        this.id = id;
        return this;
    }

    public Product setName(String name) {
        this.name = name;
        return this;
    }

    public Product setCategory(String category) {
        this.category = category;
        return this;
    }

    public Product setBrand(String brand) {
        this.brand = brand;
        return this;
    }

    public Product setPrice(double price) {
        this.price = price;
        return this;
    }

    public Product setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    @Override
    public String toString() {
        return "Product{id=" + id + ", name=" + name + ", category=" + category + ", brand=" + brand
                + ", price=" + price + ", quantity=" + quantity + "}";
    }
}
