/*
 * Carries the outcome of a server action. Gson fills it from the response through getInstance, or
 * the constructors build one in code with only success and an optional reason. type holds an
 * EncryptionType value that says how extra was sent.
 */
package com.telderel.domain;

import com.google.gson.Gson;

//==================================================================================================
//     Answer of every server action, also built locally for failures.
//     extra always arrives as text; lists and objects come serialized as JSON text in it.
//==================================================================================================
public class Result
{
	/**
	 * Value of {@link #type}: SESSION means extra is encrypted with the session key.
	 */
	public enum EncryptionType
	{
		NONE(0),
		SESSION(1);

		private final int value;

		EncryptionType(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	public boolean success;
	public String reason;
	public String extra;
	public int intExtra;
	public int int2Extra;
	public long longExtra;
	public int type;
	public int cube;
	public Object objectExtra;

	public Result()
	{
	}

	public Result(boolean success)
	{
		// Other fields keep their defaults: reason and extra stay null, the numbers 0, and type 0,
		// which is EncryptionType.NONE.
		this.success = success;
	}

	public Result(boolean success, String reason)
	{
		this.success = success;
		this.reason = reason;
	}

	public static Result getInstance(String json)
	{
		// Malformed JSON throws here rather than returning null, unlike the catching getInstance
		// methods of the other beans.
		return new Gson().fromJson(json, Result.class);
	}

	public String getExtra()
	{
		return extra;
	}

	public void setExtra(String extra)
	{
		this.extra = extra;
	}

	public int getIntExtra()
	{
		return intExtra;
	}

	public void setIntExtra(int intExtra)
	{
		this.intExtra = intExtra;
	}

	public Object getObjectExtra()
	{
		return objectExtra;
	}

	public void setObjectExtra(Object objectExtra)
	{
		this.objectExtra = objectExtra;
	}
}
