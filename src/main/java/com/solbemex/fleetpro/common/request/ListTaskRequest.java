/*
 * A BaseRequest plus a Gps fix and a timestamp. These are the same fields as TaskActionRequest,
 * without taskId.
 */
package com.solbemex.fleetpro.common.request;

import com.solbemex.fleetpro.common.tasks.model.Gps;

public class ListTaskRequest extends BaseRequest {
	private Gps gps;
	private long timestamp;

	public void setGps(Gps gps) {
		this.gps = gps;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
