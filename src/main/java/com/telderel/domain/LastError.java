/*
 * Keeps a failure code and its text, given either directly or taken from a Result's reason. It can
 * read that text back as a list of validation errors.
 */
package com.telderel.domain;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

//==================================================================================================
//     Error kept by the api classes after a failed call.
//     code: 0 other, 1 server, 2 invalid parameter, 3 network, 4 not logged in, 5 member out,
//     1000 not found / secret ttime, 1001 not verified, 1003 old version, -1 other login failure
//==================================================================================================
public class LastError
{
	public int code;
	public String message;

	public LastError(int code, String message)
	{
		this.code = code;
		this.message = message;
	}

	/**
	 * A null result leaves message null, which getValidationError then turns into an empty list.
	 */
	public LastError(int code, Result result)
	{
		this.code = code;
		this.message = result == null ? null : result.reason;
	}

	public int getCode()
	{
		return code;
	}

	public String getMessage()
	{
		return message;
	}

	/**
	 * The message read as the server's list of validation errors (invalid_parameter);
	 * empty when the message is not such a list.
	 */
	public List<ValidationErrorInfo> getValidationError()
	{
		// Any exception from parsing is caught and treated like a null result, for example text
		// that is not a JSON array. Callers therefore always get a non-null list, never an
		// exception.
		List<ValidationErrorInfo> list = null;
		try {
			list = new Gson().fromJson(message, new TypeToken<List<ValidationErrorInfo>>() {
			}.getType());
		} catch (Exception e) {
			list = null;
		}
		return list == null ? new ArrayList<ValidationErrorInfo>() : list;
	}
}
