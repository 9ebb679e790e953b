/*
 * Generic carrier whose fields mean different things in each use. It is filled by parsing JSON and
 * read only through getters.
 */
package com.telderel.domain;

import com.google.gson.Gson;

import java.io.Serializable;

//==================================================================================================
//     General value holder (Gson bean), e.g. a region: stringValue1 name, intValue1 1 for a
//     province (has cities), doubleValue1/doubleValue2 latitude/longitude; or the dev server URLs
//     in stringValue1/2/3
//==================================================================================================
public class Data implements Serializable
{
	/**
	 * Fixed so serialized instances stay readable across compatible changes.
	 */
	private static final long serialVersionUID = -1296314447187632185L;

	private String stringValue1;
	private String stringValue2;
	private String stringValue3;
	private int intValue1;
	private double doubleValue1;
	private double doubleValue2;

	/**
	 * Each call parses with a new Gson. Unlike Fun.getInstance nothing is caught, so malformed
	 * JSON throws JsonSyntaxException, and keys missing from the JSON leave fields at 0 or null.
	 */
	public static Data getInstance(String json)
	{
		return new Gson().fromJson(json, Data.class);
	}

	public String getStringValue1()
	{
		return stringValue1;
	}

	public String getStringValue2()
	{
		return stringValue2;
	}

	public String getStringValue3()
	{
		return stringValue3;
	}

	public int getIntValue1()
	{
		return intValue1;
	}

	public double getDoubleValue1()
	{
		return doubleValue1;
	}

	public double getDoubleValue2()
	{
		return doubleValue2;
	}
}
