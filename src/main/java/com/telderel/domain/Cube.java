/*
 * Plain holder for one purchasable package, with a getter and a setter for each field and no
 * checks, so any amount, unit or price is kept as given.
 */
package com.telderel.domain;

//==================================================================================================
//     A cube package as the cube screen lists it
//     sku: the store SKU; amount: cubes; unit: currency code; price in that currency
//==================================================================================================
public class Cube
{
	private int cubeId;
	private String sku;
	private int amount;
	private String unit;
	/**
	 * Held as a double in the unit's currency, e.g. 1.99 with unit "USD"; no rounding is applied
	 * here.
	 */
	private double price;

	public int getCubeId()
	{
		return cubeId;
	}

	public void setCubeId(int cubeId)
	{
		this.cubeId = cubeId;
	}

	public String getSku()
	{
		return sku;
	}

	public void setSku(String sku)
	{
		this.sku = sku;
	}

	public int getAmount()
	{
		return amount;
	}

	public void setAmount(int amount)
	{
		this.amount = amount;
	}

	public String getUnit()
	{
		return unit;
	}

	public void setUnit(String unit)
	{
		this.unit = unit;
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}
}
