/*
 * Single-method callback reporting, when an operation ends, whether push delivery works.
 */
package com.telderel.callback;

public interface NewTalkCallback
{
	/**
	 * @param gcmAlive true when the server answers that push delivery works ("gcm")
	 */
	void onEnd(boolean gcmAlive);
}
