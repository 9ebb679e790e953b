/*
 * Callback with no arguments, invoked when an item is clicked.
 */
package com.telderel.listener;

public interface ItemClickListener
{
	void onClickItem();
}
