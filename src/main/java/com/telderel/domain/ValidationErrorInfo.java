/*
 * Serializable holder for one validation error: a key, its value and a message.
 */
package com.telderel.domain;

import java.io.Serializable;

public class ValidationErrorInfo implements Serializable
{
	private static final long serialVersionUID = -1821539496055512645L;

	public String key;
	public String value;
	public String message;
}
