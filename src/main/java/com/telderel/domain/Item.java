/*
 * Holds one shop item as Gson fills it from server JSON. getInstance is the only way to build one,
 * and the getters read it back. Only the icon can be changed afterwards. The fields keep their
 * JSON key names, so renaming one breaks the mapping.
 */
package com.telderel.domain;

import com.google.gson.Gson;

//==================================================================================================
//     An item of the item shop, with the member's own count (Gson bean)
//     itemName: code such as CHAT, T-TIME, AUTO-GREET, PUSH, PHOTO; displayName: shown name
//     cube: price in cubes; discount: cubes off the price
//     consumable: 0 for an item that is owned once; icon: font icon glyph (hex code point or the
//     character itself)
//==================================================================================================
public class Item
{
	private int itemId;
	private String itemName;
	private String displayName;
	private int count;
	private int cube;
	private int discount;
	private int consumable;
	private String icon;

	/**
	 * Malformed json is not caught here, so Gson's JsonSyntaxException reaches the caller; a null
	 * json gives null.
	 */
	public static Item getInstance(String json)
	{
		return new Gson().fromJson(json, Item.class);
	}

	public int getItemId()
	{
		return itemId;
	}

	public String getItemName()
	{
		return itemName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public int getCount()
	{
		return count;
	}

	public int getCube()
	{
		return cube;
	}

	public int getDiscount()
	{
		return discount;
	}

	public int getConsumable()
	{
		return consumable;
	}

	public String getIcon()
	{
		return icon;
	}

	public void setIcon(String icon)
	{
		this.icon = icon;
	}
}
