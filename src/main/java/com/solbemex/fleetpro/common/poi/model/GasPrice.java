/*
 * Holds one fuel price: its type key, the price, and an optional last-updated time. The string
 * constants are the JSON keys that GasPriceList reads and writes, and each ASOF key is the type
 * key plus the suffix, so "diesel" pairs with "dieselAsof".
 */
package com.solbemex.fleetpro.common.poi.model;

public class GasPrice {
	public static final String LAST_UPDATED_SURFFIX = "Asof";
	/**
	 * REGULAR and PLUS are never parsed from JSON; GasPriceList.getGasPriceByType maps them to the
	 * unleaded and unleadedPlus entries.
	 */
	public static final String REGULAR = "regular";
	public static final String PLUS = "plus";
	public static final String UNLEADED = "unleaded";
	public static final String UNLEADED_ASOF = UNLEADED + LAST_UPDATED_SURFFIX;
	public static final String UNLEADEDPLUS = "unleadedPlus";
	public static final String UNLEADEDPLUS_ASOF = UNLEADEDPLUS + LAST_UPDATED_SURFFIX;
	public static final String PREMIUM = "premium";
	public static final String PREMIUM_ASOF = PREMIUM + LAST_UPDATED_SURFFIX;
	public static final String DIESEL = "diesel";
	public static final String DIESEL_ASOF = DIESEL + LAST_UPDATED_SURFFIX;

	public float price;
	public String type;
	/**
	 * -1 means no time is known; hasLastUpdated compares against it, so a stored value of -1 reads
	 * as missing.
	 */
	public long lastUpdated = -1;

	public GasPrice (String argType) {
		this.type = argType;
	}
	public GasPrice (String argType, float argPrice) {
		this(argType);
		this.price = argPrice;
	}
	public GasPrice (String argType, float argPrice, long argLastUpdated){
		this(argType, argPrice);
		this.lastUpdated = argLastUpdated;
	}

	public float getPrice() {
		return this.price;
	}
	public void setPrice(float argPrice) {
		this.price = argPrice;
	}
	public String getType() {
		return this.type;
	}
	public void setType(String argType) {
		this.type = argType;
	}
	public long getLastUpdated() {
		return this.lastUpdated;
	}
	public void setLastUpdated(long argLastUpdated) {
		this.lastUpdated = argLastUpdated;
	}
	public boolean hasLastUpdated(){
		return lastUpdated != -1;
	}
}
