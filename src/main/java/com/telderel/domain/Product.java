/*
 * Holds one cube package as Gson fills it from the server. With no setters, every field is
 * read-only after parsing, and price is a double in the currency named by unit.
 */
package com.telderel.domain;

//==================================================================================================
//     A cube package on sale in the store (Gson bean)
//     productName: the store SKU; cube: cubes in the package; price in the currency unit
//==================================================================================================
public class Product
{
	private int productId;
	private String productName;
	private int cube;
	private String unit;
	private double price;

	public int getProductId()
	{
		return productId;
	}

	public String getProductName()
	{
		return productName;
	}

	public int getCube()
	{
		return cube;
	}

	public String getUnit()
	{
		return unit;
	}

	public double getPrice()
	{
		return price;
	}
}
