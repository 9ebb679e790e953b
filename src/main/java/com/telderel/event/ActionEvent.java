/*
 * Wraps events that screens send one another. A ConfigEvent carries a fixed request number plus
 * optional int, double and object values that the sender fills with setters.
 */
package com.telderel.event;

//==================================================================================================
//     Screen-to-screen action events
//==================================================================================================
public class ActionEvent
{
	/**
	 * A numbered request between screens. uniqueId says what is asked, e.g. 100 closes the login
	 * screens, 1000/1001 carry a buddy list row tap/delete; the other values go with it.
	 */
	public static class ConfigEvent
	{
		/**
		 * This is final, so the request number cannot change once the event is built. The other
		 * values are 0, 0.0 or null until a setter runs.
		 */
		private final int uniqueId;
		private int intValue;
		private double doubleValue;
		private Object object;

		public ConfigEvent(int uniqueId)
		{
			this.uniqueId = uniqueId;
		}

		public int getUniqueId()
		{
			return uniqueId;
		}

		public int getIntValue()
		{
			return intValue;
		}

		public void setIntValue(int intValue)
		{
			this.intValue = intValue;
		}

		public double getDoubleValue()
		{
			return doubleValue;
		}

		public void setDoubleValue(double doubleValue)
		{
			this.doubleValue = doubleValue;
		}

		public Object getObject()
		{
			return object;
		}

		public void setObject(Object object)
		{
			this.object = object;
		}
	}
}
