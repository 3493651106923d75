package com.solbemex.fleetpro.common.poi.model;

import java.util.HashMap;

import org.json.JSONObject;

public class GasPriceList {

	private int id;
	private int siteId;

	HashMap<String, GasPrice> prices = new HashMap<String, GasPrice>();

	/**
	 * Only the ids are stored here; prices start empty until addPrice is called.
	 */
	public GasPriceList(int argId, int argSiteId, float argPrice, long argLastUpdated) {
		this.id = argId;
		this.siteId = argSiteId;
	}

	/**
	 * Reads the four known fuel types and their optional "Asof" timestamps. On a parse error
	 * reading stops, and whatever was read before it is kept.
	 */
	public GasPriceList(JSONObject o) {
		try {
			this.id = o.getInt("id");
			this.siteId = o.getInt("siteId");

			if (o.has(GasPrice.UNLEADED)) {
				GasPrice gp = new GasPrice(GasPrice.UNLEADED, (float) o.getDouble(GasPrice.UNLEADED));
				if (o.has(GasPrice.UNLEADED_ASOF)) {
					gp.setLastUpdated(o.getLong(GasPrice.UNLEADED_ASOF));
				}
				this.prices.put(gp.getType(), gp);
			}

			if (o.has(GasPrice.UNLEADEDPLUS)) {
				GasPrice gp = new GasPrice(GasPrice.UNLEADEDPLUS, (float) o.getDouble(GasPrice.UNLEADEDPLUS));
				if (o.has(GasPrice.UNLEADEDPLUS_ASOF)) {
					gp.setLastUpdated(o.getLong(GasPrice.UNLEADEDPLUS_ASOF));
				}
				this.prices.put(gp.getType(), gp);
			}

			if(o.has(GasPrice.PREMIUM)){
				GasPrice gp = new GasPrice(GasPrice.PREMIUM, (float) o.getDouble(GasPrice.PREMIUM));
				if (o.has(GasPrice.PREMIUM_ASOF)) {
					gp.setLastUpdated(o.getLong(GasPrice.PREMIUM_ASOF));
				}
				this.prices.put(gp.getType(), gp);
			}

			if (o.has(GasPrice.DIESEL)) {
				GasPrice gp = new GasPrice(GasPrice.DIESEL, (float) o.getDouble(GasPrice.DIESEL));
				if (o.has(GasPrice.DIESEL_ASOF)) {
					gp.setLastUpdated(o.getLong(GasPrice.DIESEL_ASOF));
				}
				this.prices.put(gp.getType(), gp);
			}

			/*
			other types are ignored
			 */
		} catch (Exception ignored) {
		}
	}

	/**
	 * get gas price by type
	 * @param type - gas type
	 * @return gas price or null
	 */
	public GasPrice getPrice(String type) {
		return this.prices.get(type);
	}

	/**
	 * Add gas price to the list
	 * @param item - GasPrice
	 */
	public void addPrice(GasPrice item) {
		// Null items are ignored, and an item with the same type replaces the earlier one.
		if (item != null) {
			this.prices.put(item.type, item);
		}
	}

	/**
	 * Converts the current object to the JSON object
	 * @return JSON object
	 */
	public JSONObject toJSON() {
		JSONObject o = new JSONObject();
		try {
			o.put("id", this.id);
			o.put("siteId", this.siteId);
			// Writes each price under its type key and its timestamp under type + "Asof", the
			// layout the JSON constructor reads back, so a parcel round trip keeps them.
			for (GasPrice gas : prices.values()) {
				o.put(gas.getType(), gas.getPrice());
				if (gas.hasLastUpdated()) {
					o.put(gas.getType() + GasPrice.LAST_UPDATED_SURFFIX, gas.getLastUpdated());
				}

			}
		} catch (Exception ignored) {
		}
		return o;
	}

	/**
	 * Return true if one or more gas prices are stored in the object
	 * @return true or false
	 */
	public boolean hasGasPrice(){
		return prices.size() > 0;
	}

	/**
	 * Returns GasPrice by type
	 */
	public GasPrice getGasPriceByType(String type){

		// "regular" and "plus" are aliases for unleaded and unleadedPlus, matched
		// case-insensitively, so "PLUS" finds the unleadedPlus entry.
		if(GasPrice.REGULAR.equalsIgnoreCase(type)|| GasPrice.UNLEADED.equalsIgnoreCase(type)) {
			return prices.get(GasPrice.UNLEADED);
		}else if(GasPrice.PLUS.equalsIgnoreCase(type)|| GasPrice.UNLEADEDPLUS.equalsIgnoreCase(type)){
			return prices.get(GasPrice.UNLEADEDPLUS);
		}else{
			// Other types are lowercased before lookup, matching the lowercase keys the JSON
			// constructor uses.
			return prices.get(type.toLowerCase());
		}
	}


}
