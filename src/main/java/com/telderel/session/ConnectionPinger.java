/*
 * Each ping call starts a new thread whose run method has an empty body.
 */
package com.telderel.session;

public class ConnectionPinger
{
	public void ping()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
			}
		}).start();
	}
}
