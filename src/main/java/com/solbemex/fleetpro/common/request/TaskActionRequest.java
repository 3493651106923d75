package com.solbemex.fleetpro.common.request;

import com.solbemex.fleetpro.common.tasks.model.Gps;

/**
 * A state change on one task, with the device position and time it happened.
 */
public abstract class TaskActionRequest extends BaseRequest {
	private Gps gps;
	private long timestamp;
	private long taskId;

	public void setGps(Gps gps) {
		this.gps = gps;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}
}
