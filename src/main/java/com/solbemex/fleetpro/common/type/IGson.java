package com.solbemex.fleetpro.common.type;

import com.google.gson.Gson;

/**
 * A type written out as JSON. By default Gson serializes the object itself.
 */
public interface IGson {
	default String toJson() {
		return new Gson().toJson(this);
	}
}
