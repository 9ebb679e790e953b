/*
 * Turns the comma-separated sender ids of newly stored talks into a list of integers for receivers
 * to read.
 */
package com.telderel.event;

import java.util.ArrayList;
import java.util.List;

//==================================================================================================
//     New talks were stored; the talk room list refreshes
//==================================================================================================
public class RefreshEvent
{
	private final List<Integer> senders = new ArrayList<Integer>();

	/**
	 * @param senders sender member IDs separated by commas, e.g. "12,40"
	 */
	public RefreshEvent(String senders)
	{
		if (senders != null) {
			// Blank fields are skipped, so "12,,40" gives [12, 40], and null gives an empty list.
			// A non-numeric field throws NumberFormatException.
			for (String id : senders.split(",")) {
				if (id.trim().length() > 0) {
					this.senders.add(Integer.parseInt(id.trim()));
				}
			}
		}
	}

	public List<Integer> getSenders()
	{
		return senders;
	}
}
