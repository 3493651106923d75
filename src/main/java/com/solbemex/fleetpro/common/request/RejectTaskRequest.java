/*
 * A TaskActionRequest plus a note string, alongside gps, timestamp and taskId.
 */
package com.solbemex.fleetpro.common.request;

public class RejectTaskRequest extends TaskActionRequest {
	private String note;

	public void setNote(String note) {
		this.note = note;
	}
}
