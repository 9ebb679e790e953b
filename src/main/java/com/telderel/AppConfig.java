package com.telderel;

import com.telderel.domain.MarketType;

/**
 * Build settings.
 */
public class AppConfig {
	// The store this build is for
	public static MarketType storeType = MarketType.GOOGLE_PLAY;
}
