package com.solbemex.fleetpro.common.request;

import com.google.gson.Gson;

import java.util.List;

/**
 * JSON-RPC envelope: {"method":M,"params":[P]}. Null fields are left out and each param is
 * written by its runtime type.
 */
public class RPCRequest {
	private String method;
	private List<Object> params;

	public void setMethod(String method) {
		this.method = method;
	}

	public void setParams(List<Object> params) {
		this.params = params;
	}

	public String toJson() {
		return new Gson().toJson(this);
	}
}
