/*
 * A BaseRequest plus the numeric id of one task.
 */
package com.solbemex.fleetpro.common.request;

public class ListTaskEventRequest extends BaseRequest {
	private long taskId;

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}
}
