/*
 * Callback that receives the list of Item objects from a server call.
 */
package com.telderel.listener;

import com.telderel.domain.Item;

import java.util.List;

public interface ItemListListener
{
	/**
	 * @param items null when the call failed
	 */
	void onGetItemList(List<Item> items);
}
