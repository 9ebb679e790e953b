/*
 * Turns the configured store into its enum ordinal, so reordering MarketType changes the code.
 */
package com.telderel.config;

import com.telderel.AppConfig;

/**
 * The store code sent at login: the position of {@link AppConfig#storeType} in MarketType
 * (0 Google Play, 1 ONE store).
 */
public class StoreType {
	public static int getType() {
		return AppConfig.storeType.ordinal();
	}
}
