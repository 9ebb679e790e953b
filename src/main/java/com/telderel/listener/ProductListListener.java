/*
 * Callback that receives the Product list from a product list request.
 */
package com.telderel.listener;

import com.telderel.domain.Product;

import java.util.List;

public interface ProductListListener
{
	/**
	 * @param products null when the call failed
	 */
	void onGetProductList(List<Product> products);
}
